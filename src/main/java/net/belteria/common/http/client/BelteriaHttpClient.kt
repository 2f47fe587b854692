/*
 * Defines an abstract suspending HTTP client with two overloads per verb. One overload builds the
 * URL from protocol, host, path segments and query parameters; the other takes a full URL as
 * given. All of them return a BelteriaHttpResponse, and implementations decide how body, content
 * type, auth and response data type are applied. Defaults are HTTPS, JSON content, a STRING
 * response type, no auth and empty headers.
 */
package net.belteria.common.http.client

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse

abstract class BelteriaHttpClient {

    /**
     * Here body is nullable, unlike in patch and post, so a DELETE may go out without one. Callers
     * must still pass it explicitly because it has no default.
     */
    abstract suspend fun delete(
        host: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        httpProtocol: BelteriaHttpProtocol = BelteriaHttpProtocol.HTTPS,
        path: List<String> = emptyList(),
        queryParameters: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

    /**
     * Full-URL overloads take no protocol, path or query parameters, so any query string must
     * already be part of fullUrl.
     */
    abstract suspend fun delete(
        fullUrl: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

    /**
     * In get, path comes right after host, while delete, patch and post place it after
     * httpProtocol. Positional calls therefore differ by verb, so named arguments are the safer
     * way to pass it.
     */
    abstract suspend fun get(
        host: String,
        path: List<String> = emptyList(),
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        httpProtocol: BelteriaHttpProtocol = BelteriaHttpProtocol.HTTPS,
        queryParameters: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

    /**
     * GET overloads have no body parameter at all.
     */
    abstract suspend fun get(
        fullUrl: String,
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

    abstract suspend fun patch(
        host: String,
        body: Any,
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        httpProtocol: BelteriaHttpProtocol = BelteriaHttpProtocol.HTTPS,
        path: List<String> = emptyList(),
        queryParameters: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

    abstract suspend fun patch(
        fullUrl: String,
        body: Any,
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

    abstract suspend fun post(
        host: String,
        body: Any,
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        httpProtocol: BelteriaHttpProtocol = BelteriaHttpProtocol.HTTPS,
        path: List<String> = emptyList(),
        queryParameters: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

    /**
     * As in the patch full-URL form, body comes before responseDataType and is required.
     */
    abstract suspend fun post(
        fullUrl: String,
        body: Any,
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

}
