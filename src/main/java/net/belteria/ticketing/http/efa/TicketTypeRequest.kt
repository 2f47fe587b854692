/*
 * Describes a GET request whose JSON response carries an optional list of ticket details under the
 * "tickets" key. The response is decoded with the serializer that responseSerializer returns.
 */
package net.belteria.ticketing.http.efa

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.TicketDetail

class TicketTypeRequest: GetRequest<TicketTypeRequest.Response>() {

    override val responseSerializer: KSerializer<Response>
        get() = Response.serializer()

    override val endPoint: String
        get() = ""

    override val logTag: String
        get() = "TicketTypeRequest"

    /**
     * The list stays null when the "tickets" key is absent from the payload, and error can only be
     * assigned by code inside Response.
     */
    @Serializable
    data class Response(
            @SerialName("tickets") val ticketDetails: List<TicketDetail>? = null
    ): Request.Response {
        override var error: ResponseError? = null
            private set
    }
}
