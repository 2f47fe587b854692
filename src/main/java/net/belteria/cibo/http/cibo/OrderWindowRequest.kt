/*
 * Builds a POST call to the CiCo order-window endpoint and decodes its answer. The payload carries
 * an optional window type, ID and day count, and the response yields a list of order windows or an
 * error. The base class receives the two serializers declared here, and the window type travels as
 * an integer through a private serializer.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

import net.belteria.common.http.HTTPMethod

/**
 * The payload goes straight to CiCoRequest, which takes the payload and response types as its two
 * type arguments.
 */
class OrderWindowRequest(payload: Payload) :
    CiCoRequest<OrderWindowRequest.Payload, OrderWindowRequest.Response>(payload)
{
    override val endPoint: String = "/CiCo/OrderWindow"
    override val httpMethod: HTTPMethod = HTTPMethod.POST
    override val logTag: String = "OrderWindowRequest"
    override val payloadSerializer: KSerializer<Payload> = Payload.serializer()
    override val responseSerializer: KSerializer<Response> = Response.serializer()

    @Serializable
    data class Payload(
        @SerialName("OrderWindowType")
        @Serializable(OrderWindowTypeSerializer::class)
        val type: OrderWindowType? = null,
        @SerialName("ID")
        val id: Int? = null,
        @SerialName("Days")
        val days: Int? = null
    ) {
        // The declaration order sets the integer sent on the wire: first is 0, all is 2 and unkown
        // is 5. Reordering or inserting constants changes what is sent and decoded.
        enum class OrderWindowType {
            first, last, all, previous, next, unkown
        }
    }

    /**
     * Both fields default to null, so a body that lacks either key still decodes.
     */
    @Serializable
    data class Response(
        @SerialName("OrderWindows")
        val orderWindows: List<OrderWindow>? = null,
        @SerialName("Error")
        override val error: ResponseError? = null
    ) : CiCoRequest.Response

    // Encodes the window type as its ordinal; unknown ordinals map to `unkown`.
    private class OrderWindowTypeSerializer : KSerializer<Payload.OrderWindowType> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("OrderWindowType", PrimitiveKind.INT)
        override fun deserialize(decoder: Decoder): Payload.OrderWindowType {
            val index = decoder.decodeSerializableValue((Int.serializer()))
            // A value with no matching ordinal, such as 7 or -1, decodes as unkown rather than
            // failing. A value of 2 decodes as all.
            return Payload.OrderWindowType.values().firstOrNull { it.ordinal == index } ?: Payload.OrderWindowType.unkown
        }
        override fun serialize(encoder: Encoder, value: Payload.OrderWindowType) {
            encoder.encodeSerializableValue((Int.serializer()), value.ordinal)
        }
    }

    /**
     * None of these fields has a default, so decoding fails for any entry that lacks one of the
     * four keys.
     */
    @Serializable
    data class OrderWindow(
        @SerialName("ID")
        val id: Long,
        @SerialName("Start")
        val start: String, //TODO: use date type
        @SerialName("Days")
        val days: Int, //TODO: use timespan type
        @SerialName("Active")
        val active: Boolean
    )
}
