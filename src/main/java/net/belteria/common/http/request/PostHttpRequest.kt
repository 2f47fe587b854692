/*
 * Base class for POST requests. Both request overloads build the body through the subclass's
 * generateBody and pass it to client.post, along with the request's response type and content
 * type. The host form also passes the protocol, splits the path into segments and replaces null
 * maps with empty ones. The full-URL form passes the URL unchanged.
 */
package net.belteria.common.http.request

import kotlinx.serialization.KSerializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse

abstract class PostHttpRequest<PayloadType, ResponseType>(
    val payload: PayloadType?
) : BelteriaHttpRequest<ResponseType>() {

    protected abstract val payloadSerializer: KSerializer<PayloadType>

    override suspend fun request(
        host: String,
        path: String?,
        queryParameters: Map<String, String>?,
        headers: Map<String, String>?,
        auth: BelteriaAuth?
    ): BelteriaHttpResponse {
        // A path of "/a//b/" becomes ["a", "b"]. Empty segments from leading, trailing or doubled
        // slashes are dropped, and a null path gives no segments.
        val _url = path?.split("/")?.filter { it.isNotEmpty() } ?: emptyList()
        val _body = generateBody()
        return client.post(
            host,
            _body,
            httpResponseReturnType,
            httpProtocol,
            _url,
            queryParameters ?: emptyMap(),
            headers ?: emptyMap(),
            auth,
            httpContentType,
        )
    }

    override suspend fun request(
        fullUrl: String,
        headers: Map<String, String>?,
        auth: BelteriaAuth?
    ): BelteriaHttpResponse {
        val _body = generateBody()
        return client.post(
            fullUrl,
            _body,
            httpResponseReturnType,
            headers ?: emptyMap(),
            auth,
            httpContentType
        )
    }

    abstract fun generateBody(): Any

}
