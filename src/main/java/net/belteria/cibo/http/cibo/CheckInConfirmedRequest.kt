/*
 * Defines a POST request to "/CiCo/CheckInConfirmed" that sends a trip id and a cancellation flag,
 * and supplies serializers for the payload and for a response that may carry an error.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.HTTPMethod

class CheckInConfirmedRequest(payload: Payload) : CiCoRequest<CheckInConfirmedRequest.Payload, CheckInConfirmedRequest.Response>(payload) {

    override val endPoint: String
        get() = "/CiCo/CheckInConfirmed"

    override val httpMethod: HTTPMethod
        get() = HTTPMethod.POST

    override val logTag: String
        get() = "CheckInConfirmedRequest"

    override val payloadSerializer: KSerializer<Payload>? get() {
        return Payload.serializer()
    }

    override val responseSerializer: KSerializer<Response>? get() {
        return Response.serializer()
    }

    /**
     * Serialized under the field names TripId and Cancellation; cancellation defaults to false
     * when not given.
     */
    @Serializable
    data class Payload(
        @SerialName("TripId")
        val tripId: String,
        @SerialName("Cancellation")
        val cancellation: Boolean = false
    )

    /**
     * Error stays null when the response leaves it out.
     */
    @Serializable
    data class Response(
        @SerialName("Error")
        override val error: ResponseError? = null
    ) : CiCoRequest.Response

}
