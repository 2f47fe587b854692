/*
 * Sends an order to the "Shop/CreateOrder" endpoint as a POST. The body is a Payload of orders,
 * common options and a voucher code. The reply is a Response that holds order results, a redirect
 * URL or an error. The request hands the serializers of both nested classes to its PostRequest
 * base. Response can also be written to and read from JSON through jsonTicketingParser.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.KtorResponse
import net.belteria.common.http.base.PostRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.shop.CommonOption
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.jsonTicketingParser

class CreateOrderRequest(payload: Payload) :
    PostRequest<
            CreateOrderRequest.Payload,
            CreateOrderRequest.Response
            >(payload) {

    override val logTag = "CreateOrderRequest"
    override val endPoint: String = "Shop/CreateOrder"

    override val payloadSerializer: KSerializer<Payload>
        get() = Payload.serializer()

    override val responseSerializer: KSerializer<Response>
        get() = Response.serializer()

    // Each field has a default, so a Payload can be built with only the parts a caller needs. The
    // SerialName values set the JSON keys sent to the server.
    @Serializable
    data class Payload(
        @SerialName("Purchase")
        val orders: List<Order> = emptyList(),
        @SerialName("CommonOptions")
        val commonOptions: List<CommonOption> = emptyList(),
        @SerialName("Voucher")
        val voucherCode: String = ""
    )

    @Serializable
    data class Response(
        @SerialName("Orders") val orders: List<OrderResult>? = null,
        @SerialName("RedirectUrl") val redirectUrl: String? = null,
        @SerialName("Error") override val error: ResponseError?
    ) : Request.Response, KtorResponse {
        fun toJson(): String {
            return jsonTicketingParser.encodeToString(serializer(), this)
        }

        companion object {
            /**
             * Any Throwable thrown while decoding, such as from malformed JSON, gives null instead
             * of propagating, so callers must treat null as an unreadable body.
             */
            fun fromJson(str: String):Response? {
                return try {
                    jsonTicketingParser.decodeFromString(serializer(), str)
                }catch (e:Throwable){
                    null
                }
            }
        }
    }
}
