/*
 * Describes the check-in call by filling in the hooks of CiCoRequest: the HTTP method, the
 * serializers for request and reply, the endpoint path and the log tag. Payload maps passenger
 * counts, stop, coordinates, class and control media to the wire field names. Response decodes the
 * reply, including an error exposed through CiCoRequest.Response.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.common.http.HTTPMethod
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Sends a check-in request.
 *
 * @param payload check-in data sent with the request
 */
internal class CheckInRequest(
    payload: Payload,
) : CiCoRequest<CheckInRequest.Payload, CheckInRequest.Response>(payload) {

    override val httpMethod get() = HTTPMethod.POST

    /**
     * The serializer must match the Payload type argument given to CiCoRequest, or the two would
     * disagree on what is encoded.
     */
    override val payloadSerializer get() = Payload.serializer()

    override val responseSerializer get() = Response.serializer()

    /**
     * Only a path is given here; no host is set in this class.
     */
    override val endPoint get() = "/CiCo/CheckIn"

    override val logTag get() = "CheckInRequest"

    @Serializable
    data class Payload(

        @SerialName(value = "NumAdults")
        val numAdults: Int,

        @SerialName(value = "NumChildren")
        val numChildren: Int,

        @SerialName(value = "NumBikes")
        val numBikes: Int,

        @SerialName(value = "NumAnimals")
        val numAnimals: Int,

        @SerialName(value = "Stop")
        val stop: String,

        @SerialName(value = "StopId")
        val stopId: String,

        @SerialName(value = "coord")
        val coord: List<@Serializable(CoordinateSerializer::class) Coordinate>,

        @SerialName(value = "FirstClass")
        val firstClass: Boolean,

        @SerialName(value = "ControlMediaId")
        val controlMediaId: String,

        @SerialName(value = "ControlMedia")
        val controlMedia: String,

        @SerialName(value = "ExistingTicket")
        val existingTicket: ExistingTicket? = null,

        @SerialName(value = "CommonOptions")
        val commonOptions: List<CommonOption>? = null
    ) {
        /**
         * All three fields are required, so a ticket must carry its ticket, ID and area number
         * together.
         */
        @Serializable
        data class ExistingTicket(
            @SerialName(value = "Ticket")
            val ticket: String,

            @SerialName(value = "TicketID")
            val ticketID: String,

            @SerialName(value = "AreaNumber")
            val areaNumber: String
        )
    }

    /**
     * Every field is nullable and defaults to null, so a reply holding only Error still decodes.
     * ValidFrom and ValidTo are parsed with ISO8601DateTimeSerializer.
     */
    @Serializable
    data class Response(
        @SerialName(value = "QrCode")
        val qrCode: String? = null,

        @SerialName(value = "TripId")
        val tripId: String? = null,

        @Serializable(ISO8601DateTimeSerializer::class)
        @SerialName(value = "ValidFrom")
        val validFrom: DateTime? = null,

        @Serializable(ISO8601DateTimeSerializer::class)
        @SerialName(value = "ValidTo")
        val validTo: DateTime? = null,

        @SerialName(value = "Holder")
        val holder: String? = null,

        @SerialName(value = "Dob")
        val dob: String? = null,

        @SerialName(value = "Gender")
        val gender: String? = null,

        @SerialName(value = "TariffScopeArea")
        val tariffScopeArea: String? = null,

        @SerialName(value = "TariffScope")
        val tariffScope: List<String>? = null,

        @SerialName(value = "Error")
        override val error: ResponseError? = null
    ) : CiCoRequest.Response
}
