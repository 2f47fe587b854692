/*
 * Builds a POST request to "/CiCo/BestPrice" that sends a matched time range and decodes
 * best-price results. Each result holds optimized tickets and the tickets they replace.
 * BestPriceRequest passes its endpoint, method and serializers to CiCoRequest along with the
 * payload. Tickets use a custom serializer that reads either a delimited string or a JSON object
 * but writes only the object form.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

import net.belteria.common.http.HTTPMethod

internal class BestPriceRequest(payload: Payload) : CiCoRequest<BestPriceRequest.Payload, BestPriceRequest.Response>(payload) {

    override val logTag: String
        get() = "BestPriceRequest"
    override val endPoint: String
        get() = "/CiCo/BestPrice"
    override val httpMethod: HTTPMethod
        get() = HTTPMethod.POST
    /**
     * The property type allows null, but this class always returns a serializer.
     */
    override val responseSerializer: KSerializer<Response>?
        get() = Response.serializer()
    override val payloadSerializer: KSerializer<Payload>?
        get() = Payload.serializer()

    /**
     * "Error" may be missing from the body, in which case it decodes to null.
     */
    @Serializable
    data class Response(
        @SerialName("BestPriceResult")
        val bestPriceResult: List<BestPriceResult>,
        @SerialName("Error")
        override val error: ResponseError? = null
    ) : CiCoRequest.Response

    /**
     * OptimizedTickets and NotOptimizedTickets have no default, so with default Json settings
     * their keys must be present even when the value is null. The two log-file fields may be left
     * out.
     */
    @Serializable
    data class BestPriceResult(
        @SerialName("Message")
        val message: String,
        @SerialName("OptimizedTickets")
        val optimizedTickets: List<OptimizedTicket>?,
        @SerialName("TotalPriceReduction")
        val totalPriceReduction: Double,
        @SerialName("TotalPriceCalculatedTicket")
        val totalPriceCalculatedTicket: Double,
        @SerialName("LogFileBasename")
        val logFileBasename: String? = null,
        @SerialName("LogFileContentType")
        val logFileContentType: String? = null,
        @SerialName("NotOptimizedTickets")
        val notOptimizedTickets: List<Ticket>?,
    ) {

        @Serializable
        data class OptimizedTicket(
            @SerialName("PriceReduction")
            val priceReduction: Double,
            @SerialName("ReplacedTickets")
            val replacedTickets: List<Ticket>,
            @SerialName("OptimizedTicketName")
            val optimizedTicketName: String,
            @SerialName("OptimizedTicketTotalPrice")
            val optimizedTicketTotalPrice: Double,
        )

        @Serializable(with = TicketSerializer::class)
        data class Ticket(
            val ticketOrderId: Long,
            val ticketId: Long,
            val date: String,
            val price: Double,
        )

        // Accepts either a "key:value;key:value" string or a JSON object
        object TicketSerializer : KSerializer<Ticket> {
            /**
             * The descriptor declares no elements because both directions work on whole JSON
             * elements instead.
             */
            override val descriptor: SerialDescriptor = buildClassSerialDescriptor("BestPrice.Ticket")

            override fun deserialize(decoder: Decoder): Ticket {
                // Any non-JSON decoder fails this cast with a ClassCastException.
                val jsonElement = (decoder as JsonDecoder).decodeJsonElement()

                return when (jsonElement) {
                    is JsonPrimitive -> {
                        // "BestellungID:5;TicketID:7;Datum:x;Price:3.5" gives a four-entry map. A
                        // segment without ":" (including an empty one after a trailing ";") throws
                        // IndexOutOfBoundsException. Text after a second ":" is dropped, and for a
                        // duplicate key the last value wins.
                        val contentMap = jsonElement.content.split(";")
                            .associate { val p = it.split(":"); Pair(p[0], p[1]) }
                        // A missing key throws NullPointerException, and a non-numeric id or price
                        // throws NumberFormatException.
                        Ticket(
                            ticketOrderId = contentMap["BestellungID"]!!.toLong(),
                            ticketId = contentMap["TicketID"]!!.toLong(),
                            date = contentMap["Datum"]!!,
                            price = contentMap["Price"]!!.toDouble()
                        )
                    }
                    is JsonObject -> {
                        // The object form reads the order id from "TicketOrderID", not
                        // "BestellungID" as in the string form.
                        Ticket(
                            ticketOrderId = jsonElement["TicketOrderID"]!!.jsonPrimitive.long,
                            ticketId = jsonElement["TicketID"]!!.jsonPrimitive.long,
                            date = jsonElement["Datum"]!!.jsonPrimitive.content,
                            price = jsonElement["Price"]!!.jsonPrimitive.double
                        )
                    }
                    else -> {
                        // Arrays and JsonNull end up here.
                        throw SerializationException("Could not parse BestPrice.Ticket from given decoder!")
                    }
                }
            }

            /**
             * Tickets are always written as objects, so a ticket decoded from the string form is
             * written back in the object form.
             */
            override fun serialize(encoder: Encoder, value: Ticket) {
                (encoder as JsonEncoder).encodeJsonElement(
                    JsonObject(
                        mapOf(
                            "TicketOrderID" to JsonPrimitive(value.ticketOrderId),
                            "TicketID" to JsonPrimitive(value.ticketId),
                            "Datum" to JsonPrimitive(value.date),
                            "Price" to JsonPrimitive(value.price)
                        )
                    )
                )
            }
        }
    }

    /**
     * Both bounds are sent unchanged under the MatchedTime keys, with no format check.
     */
    @Serializable
    data class Payload(
        @SerialName("MatchedTimeFrom")
        val from: String,
        @SerialName("MatchedTimeTo")
        val to: String
    )
}
