/*
 * Describes a POST call to the CiCo MyTickets endpoint: an optional filter payload is serialized
 * out, the reply is decoded into a ticket list and an error field, and the list is returned sorted
 * by departure.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.HTTPMethod

class MyTicketsRequest(payload: Payload): CiCoRequest<MyTicketsRequest.Payload, MyTicketsRequest.Response>(payload) {

    /**
     * Every filter is optional and null by default, so callers set only the ones they need.
     */
    @Serializable
    data class Payload(
        @SerialName("ID") val orderWindowID: Long? = null,
        @SerialName("From") val from: String? = null,
        @SerialName("To") val to: String? = null,
        @SerialName("MaxNumber") val maxNumber: Int? = null,
        @SerialName("Index") val index: Int? = null
    )

    @Serializable
    data class Response(
        @SerialName("MyTickets") val myTickets: List<Ticket>? = null,
        @SerialName("Error") override val error: ResponseError? = null
    ): CiCoRequest.Response

    override val payloadSerializer: KSerializer<Payload>? get() = Payload.serializer()

    override val responseSerializer: KSerializer<Response>? get() = Response.serializer()

    override val endPoint: String = "/CiCo/MyTickets"
    override val httpMethod: HTTPMethod = HTTPMethod.POST
    override val logTag: String = "MyTicketsRequest"

    override fun onResponseLoaded(response: Response): Response {
        // Null or empty lists are returned unchanged, which also keeps the non-null assertion
        // below from failing.
        if (response.myTickets.isNullOrEmpty()) {
            return response
        }

        return response.copy(myTickets = response.myTickets!!.sortedBy { it.departure })
    }
}
