/*
 * Describes a GET call with an empty endPoint whose JSON reply is decoded into the nested Response
 * by its generated serializer, exposed through responseSerializer.
 */
package net.belteria.ticketing.http.efa

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.TicketDetail

class TariffAreaRequest : GetRequest<TariffAreaRequest.Response>() {

    override val logTag: String = "TariffAreaRequest"
    override val endPoint: String = ""

    /**
     * Maps the reply's "tickets" key onto ticketDetails; the null default lets a reply lacking
     * that key still decode.
     */
    @Serializable
    data class Response(
        @SerialName("tickets")
        val ticketDetails: List<TicketDetail>? = null,
    ) : Request.Response {
        override var error: ResponseError? = null
    }

    override val responseSerializer: KSerializer<Response>
        get() = Response.serializer()
}
