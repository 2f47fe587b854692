/*
 * Describes a GET call with an empty endPoint whose JSON reply is decoded by the generated
 * serializer of the nested Response; payloadSerializer returns null.
 */
package net.belteria.ticketing.http.efa

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.TicketStop

class StopZoneRequest : GetRequest<StopZoneRequest.Response>() {

    override val logTag: String = "StopZoneRequest"
    override val endPoint: String = ""

    /**
     * Maps the reply's "stops" key onto instances; the null default lets a reply lacking that key
     * still decode.
     */
    @Serializable
    data class Response(
        @SerialName("stops")
        val instances: List<TicketStop>? = null,
    ) : Request.Response {
        override var error: ResponseError? = null
    }

    override val responseSerializer: KSerializer<Response>
        get() = Response.serializer()
    override val payloadSerializer: KSerializer<*>?
        get() = null
}
