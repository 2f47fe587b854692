/*
 * Sends a ticket ID to the ticket-details endpoint by POST and reads back an optional ticket or
 * error. The payload and response serializers, endpoint, method and log tag are supplied to the
 * shared CiCoRequest base.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.HTTPMethod

/**
 * Requests the details of a specific ticket.
 */
class TicketDetailsRequest(payload: Payload) : CiCoRequest<TicketDetailsRequest.Payload, TicketDetailsRequest.Response>(payload) {

    override val logTag = "TicketDetailsRequest"

    override val payloadSerializer = Payload.serializer()
    override val responseSerializer = Response.serializer()

    override val endPoint = "/CiCo/TicketDetails"
    override val httpMethod = HTTPMethod.POST

    @Serializable
    data class Payload (
        @SerialName("ID")
        val ticketId: Long
    )

    /**
     * Both fields default to null, so a reply lacking either key still decodes.
     */
    @Serializable
    data class Response(
        @SerialName("Ticket")
        val ticket: Ticket? = null,
        @SerialName("Error")
        override val error: ResponseError? = null
    ) : CiCoRequest.Response

}
