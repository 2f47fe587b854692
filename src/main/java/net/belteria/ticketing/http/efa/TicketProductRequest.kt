/*
 * Describes a GET request whose reply decodes into a nullable list of ticket details, read by the
 * nested Response's generated serializer.
 */
package net.belteria.ticketing.http.efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.TicketDetail

class TicketProductRequest : GetRequest<TicketProductRequest.Response>() {

    override val endPoint: String = ""

    override val responseSerializer  = Response.serializer()
    override val logTag: String = "TicketProductRequest"

    @Serializable
    data class Response(
        @SerialName("tickets")
        val ticketDetails: List<TicketDetail>? = null
    ) : Request.Response {
        override var error: ResponseError? = null
    }
}
