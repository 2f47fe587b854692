/*
 * Same GET request and Response shape as DirectProductListRequest, listing parent product
 * blueprints under "Products". It does not override parse, so the body goes through GetRequest's
 * default parsing and gets none of that class's byte order mark stripping.
 */
package net.belteria.ticketing.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.blueprint.ParentProductBlueprint

class TripResultProductListRequest: GetRequest<TripResultProductListRequest.Response>() {

    override val logTag: String = "TripResultProductListRequest"

    override val endPoint: String = ""

    override val responseSerializer: KSerializer<Response>
        get() = Response.serializer()

    override val payloadSerializer: KSerializer<*>?
        get() = null

    @Serializable
    data class Response(
        @SerialName("Products")
        val products: List<ParentProductBlueprint>
    ): Request.Response {
        /**
         * Starts null; kept outside the constructor so the decoded JSON only needs "Products".
         */
        override var error: ResponseError? = null
    }
}
