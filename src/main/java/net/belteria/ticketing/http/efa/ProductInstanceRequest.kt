/*
 * Declares a GET request with an empty endpoint and no payload serializer; its response decodes
 * into an optional list of product instances.
 */
package net.belteria.ticketing.http.efa

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.ProductInstance

class ProductInstanceRequest : GetRequest<ProductInstanceRequest.Response>() {

    override val endPoint: String = ""
    override val logTag: String = "ProductInstanceRequest"
    override val responseSerializer = Response.serializer()
    override val payloadSerializer: KSerializer<Nothing>? = null

    @Serializable
    data class Response(
        val instances: List<ProductInstance>? = null
    ) : Request.Response {
        override var error: ResponseError? = null
            private set
    }
}
