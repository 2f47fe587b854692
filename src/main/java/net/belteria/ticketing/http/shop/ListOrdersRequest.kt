/*
 * Defines a POST request to the "Shop/ListOrders" endpoint. The caller builds a Payload holding a
 * date range and paging values, and the PostRequest base encodes it with payloadSerializer. The
 * base then decodes the reply into Response through responseSerializer. Response carries an
 * optional order list and an error field, and can write itself to JSON and read itself back
 * through jsonTicketingParser.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import net.belteria.common.http.base.PostRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.jsonTicketingParser

class ListOrdersRequest(payload: Payload) :
    PostRequest<ListOrdersRequest.Payload, ListOrdersRequest.Response>(payload) {
    override val endPoint: String = "Shop/ListOrders"
    override val logTag: String = "ListOrdersRequest"

    override val payloadSerializer: KSerializer<Payload>? get() =
        Payload.serializer()

    override val responseSerializer: KSerializer<Response> get() =
        Response.serializer()

    /**
     * From and To are written as ISO 8601 strings by ISO8601DateTimeSerializer, and every JSON key
     * is capitalized through SerialName.
     */
    @Serializable
    data class Payload(
        @SerialName("From")
        @Serializable(with = ISO8601DateTimeSerializer::class)
        var from: DateTime,
        @SerialName("To")
        @Serializable(with = ISO8601DateTimeSerializer::class)
        var to: DateTime,
        @SerialName("Index")
        val index: Int,
        @SerialName("MaxNumber")
        val maxNumber: Int,
        @SerialName("ListOrder")
        val listOrder: Int
    )

    /**
     * Orders defaults to null, so a reply that lacks that key still decodes.
     */
    @Serializable
    data class Response(
        @SerialName("Orders")
        val listOrdersResults: List<OrderResult>? = null,

        @SerialName("Error")
        override val error: ResponseError?
    ) : Request.Response {
        fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)

        companion object {
            // Any decoding failure, including malformed JSON, is caught and turned into a null
            // result instead of an exception.
            fun fromJson(str: String): Response? = try {
                jsonTicketingParser.decodeFromString(serializer(), str)
            } catch (t: Throwable) {
                null
            }
        }
    }
}
