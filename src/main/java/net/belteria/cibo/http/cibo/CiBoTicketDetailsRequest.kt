/*
 * Fetches one ticket's details by POSTing its ID to the CiBoTicketDetails endpoint, supplying the
 * path, method, serializers and log tag that the CiCoRequest base class declares.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.cibo.CiBoTicketDetails
import net.belteria.common.http.HTTPMethod

class CiBoTicketDetailsRequest(payload: Payload) : CiCoRequest<CiBoTicketDetailsRequest.Payload, CiBoTicketDetailsRequest.Response>(payload) {

    @Serializable
    data class Payload(
            @SerialName("ID")
            val id: Long
    )

    /**
     * Both fields default to null, so a reply lacking "Ticket" or "Error" still decodes, and
     * callers must handle a reply where both are null.
     */
    @Serializable
    data class Response(
            @SerialName("Ticket")
            val ticketDetails: CiBoTicketDetails? = null,
            @SerialName("Error")
            override val error: ResponseError? = null
    ) : CiCoRequest.Response

    override val endPoint: String
        get() = "/CiCo/CiBoTicketDetails"

    override val payloadSerializer: KSerializer<Payload> get() = Payload.serializer()

    override val responseSerializer: KSerializer<Response> get() = Response.serializer()

    override val httpMethod: HTTPMethod
        get() = HTTPMethod.POST

    override val logTag: String
        get() = "CiBoTicketDetailsRequest"
}
