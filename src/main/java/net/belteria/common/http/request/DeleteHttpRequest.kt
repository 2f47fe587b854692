/*
 * Base for HTTP DELETE requests with an optional payload. Subclasses build the body in
 * generateBody, and both request overloads pass it, along with the inherited protocol, content
 * type and response type, to client.delete, turning null maps into empty ones.
 */
package net.belteria.common.http.request

import kotlinx.serialization.KSerializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse

abstract class DeleteHttpRequest<PayloadType, ResultType>(val payload: PayloadType?) :
    BelteriaHttpRequest<ResultType>() {

    /**
     * Runs on each request call, and its result is passed to the client unchanged as the body.
     */
    abstract fun generateBody(): Any?
    protected abstract val payloadSerializer: KSerializer<PayloadType>?

    override suspend fun request(
        host: String,
        path: String?,
        queryParameters: Map<String, String>?,
        headers: Map<String, String>?,
        auth: BelteriaAuth?
    ): BelteriaHttpResponse {
        // The path is split on slashes and empty segments are dropped, so "/users//42/" gives
        // ["users", "42"] and a null path gives an empty list.
        return client.delete(
            host = host,
            body = generateBody(),
            httpProtocol = httpProtocol,
            path = path?.split("/")?.filter { it.isNotEmpty() } ?: emptyList(),
            queryParameters = queryParameters ?: emptyMap(),
            headers = headers ?: emptyMap(),
            auth = auth,
            contentType = httpContentType,
            responseDataType = httpResponseReturnType
        )
    }

    /**
     * This full-URL form does no path splitting and passes no query map or protocol.
     */
    override suspend fun request(fullUrl: String, headers: Map<String, String>?, auth: BelteriaAuth?): BelteriaHttpResponse {
        return client.delete(
            fullUrl = fullUrl,
            body = generateBody(),
            responseDataType = httpResponseReturnType,
            headers = headers ?: emptyMap(),
            auth = auth,
            contentType = httpContentType
        )
    }
}
