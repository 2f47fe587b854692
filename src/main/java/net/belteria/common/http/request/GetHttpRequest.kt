/*
 * Base for HTTP GET requests. Both request overloads forward to client.get with the inherited
 * protocol and response type, send no body or content type, and replace null headers or query maps
 * with empty ones.
 */
package net.belteria.common.http.request

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse

abstract class GetHttpRequest<ResultType> : BelteriaHttpRequest<ResultType>() {

    override suspend fun request(
        host: String,
        path: String?,
        queryParameters: Map<String, String>?,
        headers: Map<String, String>?,
        auth: BelteriaAuth?
    ): BelteriaHttpResponse {
        // The path is split the same way as in the DELETE form, so empty segments from leading,
        // trailing or doubled slashes are dropped.
        return client.get(
            host = host,
            httpProtocol = httpProtocol,
            path = path?.split("/")?.filter { it.isNotEmpty() } ?: emptyList(),
            queryParameters = queryParameters ?: emptyMap(),
            headers = headers ?: emptyMap(),
            auth = auth,
            responseDataType = httpResponseReturnType
        )
    }

    /**
     * The URL is used as given, and no protocol or query map is passed.
     */
    override suspend fun request(fullUrl: String, headers: Map<String, String>?, auth: BelteriaAuth?): BelteriaHttpResponse {
        return client.get(
            fullUrl = fullUrl,
            responseDataType = httpResponseReturnType,
            headers = headers ?: emptyMap(),
            auth = auth
        )
    }
}
