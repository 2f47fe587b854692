/*
 * Sends a PATCH request whose body comes from generateBody, addressed either by host plus path
 * segments or by a full URL, through the client held by the base class.
 */
package net.belteria.common.http.request

import kotlinx.serialization.KSerializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse

/**
 * The payload is fixed at construction, but generateBody is called on every request, so each run
 * builds the body again.
 */
abstract class PatchHttpRequest<PayloadType, ResultType>(val payload: PayloadType) :
    BelteriaHttpRequest<ResultType>() {

    protected abstract val payloadSerializer: KSerializer<PayloadType>

    override suspend fun request(
        host: String,
        path: String?,
        queryParameters: Map<String, String>?,
        headers: Map<String, String>?,
        auth: BelteriaAuth?,
    ): BelteriaHttpResponse {
        // Splits on slashes and drops empty pieces, so "/users//42/" becomes ["users", "42"] and a
        // null path gives no segments.
        val splitPath = path?.split("/")?.filter { str -> str.isNotEmpty() } ?: emptyList()
        return this.client.patch(
            host = host,
            body = this.generateBody(),
            path = splitPath,
            httpProtocol = this.httpProtocol,
            responseDataType = this.httpResponseReturnType,
            headers = headers ?: emptyMap(),
            queryParameters = queryParameters ?: emptyMap(),
            auth = auth,
            contentType = this.httpContentType
        )
    }

    override suspend fun request(
        fullUrl: String,
        headers: Map<String, String>?,
        auth: BelteriaAuth?,
    ): BelteriaHttpResponse {
        // This overload passes no protocol or query parameters, so both must be part of fullUrl.
        return this.client.patch(
            fullUrl = fullUrl,
            body = this.generateBody(),
            responseDataType = this.httpResponseReturnType,
            headers = headers ?: emptyMap(),
            auth = auth,
            contentType = this.httpContentType
        )
    }

    /**
     * Body sent with this request.
     */
    abstract fun generateBody(): Any

}
