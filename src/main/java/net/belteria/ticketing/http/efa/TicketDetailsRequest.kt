/*
 * Describes a GET request whose reply is decoded by the generated serializer of its nested
 * Response into one optional ticket detail, plus the mutable error slot that Request.Response
 * requires.
 */
package net.belteria.ticketing.http.efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.TicketDetail

class TicketDetailsRequest : GetRequest<TicketDetailsRequest.Response>() {

    override val endPoint = ""

    override val responseSerializer = Response.serializer()

    override val logTag: String = "TicketDetailsRequest"

    @Serializable
    data class Response(
        @SerialName("ticket")
        val ticketDetail: TicketDetail? = null,
    ) : Request.Response {
        override var error: ResponseError? = null
    }
}
