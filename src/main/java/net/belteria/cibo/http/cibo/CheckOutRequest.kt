/*
 * Builds the check-out call that is posted to "/CiCo/CheckOut". Payload carries the stop, the
 * coordinates, the trip, an optional check-out time, how the check-out was determined and the
 * journey-planner state. Response carries the order ID, the priced trip legs or an error. Both
 * enums cross the wire as bare integers: CheckOutType uses its explicit code and JourneyPlanner
 * uses its ordinal.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.common.geo.Coordinate
import net.belteria.common.http.HTTPMethod
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * The endpoint, the HTTP method, the log tag and the two serializers at the bottom are the members
 * this class overrides from CiCoRequest.
 */
class CheckOutRequest(payload: Payload) : CiCoRequest<CheckOutRequest.Payload, CheckOutRequest.Response>(payload) {

    override val endPoint: String = "/CiCo/CheckOut"
    override val httpMethod: HTTPMethod = HTTPMethod.POST
    override val logTag: String = "CheckOutRequest"

    @Serializable
    data class Payload(
        @SerialName("Stop")
        val stop: String,
        @SerialName("StopId")
        val stopId: String,
        val coord: List<Coordinate>,
        @SerialName("TripId")
        val tripId: String,
        @Serializable(with = ISO8601DateTimeSerializer::class)
        @SerialName("CheckOutDate")
        val checkOutDate: DateTime? = null,
        @SerialName("CheckOutType")
        val checkOutType: CheckOutType,
        @SerialName("JourneyPlanner")
        val journeyPlanner: JourneyPlanner,
        @SerialName("CommonOptions")
        val commonOptions: List<CommonOption>? = null
    ) {
        /**
         * The number sent is each constant's own value, not its position, and the codes have gaps.
         * For example, BeOutBeacon is fifth in order but is sent as 22.
         */
        @Serializable(with = CheckOutType.Companion::class)
        enum class CheckOutType (val value: Int) {
            DistinctPosition(0),
            SelectedStopList(1),
            NameInput(10),
            BeOutFavourite(21),
            BeOutBeacon(22),
            BeOutLearnedStop(23),
            BeOutMaxStopStayPeriod(31),
            BeOutMaxTravelTime(32),
            BeOutLeftValidTrafficNetwork(33),
            BeOutMissingLocationPermission(34),
            BeOutExitVehicleNoTransitStation(35),
            BeOutStoppedUsingPublicTransport(36);

            companion object : KSerializer<CheckOutType> {
                /**
                 * Declaring the kind as INT makes the JSON value a plain number rather than the
                 * constant's name.
                 */
                override val descriptor = PrimitiveSerialDescriptor(
                    CheckOutType::class.simpleName!!,
                    PrimitiveKind.INT
                )
        
                override fun deserialize(decoder: Decoder): CheckOutType {
                    val value = decoder.decodeInt()
                    // If a code matches no constant, firstOrNull returns null and the !! throws a
                    // NullPointerException, so decoding fails.
                    return CheckOutType.values().firstOrNull { it.value == value }!!
                }
        
                override fun serialize(encoder: Encoder, value: CheckOutType) {
                    encoder.encodeInt(value.value)
                }
            }
        }

        /**
         * Values are positional: JourneyPlannerResult=0, Implausible=1, NoJourneyCalculation=2.
         * Reordering or inserting constants changes what is sent and how received numbers are
         * read.
         */
        @Serializable(JourneyPlanner.Companion::class)
        enum class JourneyPlanner {
            JourneyPlannerResult,
            Implausible,
            NoJourneyCalculation;
            companion object : KSerializer<JourneyPlanner> {
                override val descriptor = PrimitiveSerialDescriptor(JourneyPlanner::class.simpleName!!, PrimitiveKind.INT)
        
                override fun deserialize(decoder: Decoder): JourneyPlanner {
                    val id = decoder.decodeInt()
                    // An id outside 0..2 throws an index-out-of-bounds exception instead of
                    // mapping to a constant.
                    return JourneyPlanner.values()[id]
                }
        
                override fun serialize(encoder: Encoder, value: JourneyPlanner) {
                    encoder.encodeInt(value.ordinal)
                }
            }
        }
    }

    /**
     * Every field has a default, so a reply that omits them decodes to ticketOrderId 0 with a null
     * trip and a null error.
     */
    @Serializable
    data class Response(
        @SerialName("ID")
        val ticketOrderId: Long = 0L,
        @SerialName("Trip")
        val trip: Trip? = null,
        @SerialName("Error")
        override val error: ResponseError? = null
    ) : CiCoRequest.Response {

        /**
         * The price, price cap and refund fields have no defaults, so a Trip object missing any of
         * them fails to decode.
         */
        @Serializable
        data class Trip(
            @SerialName("Legs")
            val legs: List<Leg>,
            @SerialName("Price")
            val price: Double,
            @SerialName("PriceCap")
            val priceCap: Double,
            @SerialName("Refund")
            val refund: Double
        ) {
            /**
             * Origin and departure are required. Destination, its id and arrival may be null, for
             * example on a leg that has not yet ended.
             */
            @Serializable
            data class Leg(
                @SerialName("Origin")
                val origin: String,
                @SerialName("OriginId")
                val originId: String,
                @SerialName("Departure")
                val departure: String,
                @SerialName("Destination")
                val destination: String?,
                @SerialName("DestinationId")
                val destinationId: String?,
                @SerialName("Arrival")
                val arrival: String?
            )
        }
    }

    /**
     * Both getters return the generated kotlinx serializers for the nested data classes.
     */
    override val payloadSerializer: KSerializer<Payload> get() = Payload.serializer()
    override val responseSerializer: KSerializer<Response>? get() = Response.serializer()

}
