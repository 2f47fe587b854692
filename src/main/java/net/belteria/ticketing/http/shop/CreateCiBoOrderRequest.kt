/*
 * Sets up a POST request to the Shop/CreateCiBoOrder endpoint for the PostRequest base class,
 * giving it the Payload and Response types and their serializers.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.PostRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.jsonTicketingParser

class CreateCiBoOrderRequest(
    payload: Payload,
) : PostRequest<CreateCiBoOrderRequest.Payload, CreateCiBoOrderRequest.Response>(
    payload
) {

    /**
     * Every field has a default, so a Payload can be built with only the fields a caller sets;
     * SerialName maps each field to its PascalCase JSON key.
     */
    @Serializable
    data class Payload(
        @SerialName("SubjectID") val subjectId: String = "",
        @SerialName("Client") val client: String = "",
        @SerialName("PayID") val payId: String = "",
        @SerialName("IsCancel") val isCanceled: Boolean = false,
    )

    @Serializable
    data class Response (
        @SerialName("OrderID") val orderId: Int = 0,
        @SerialName("RedirectUrl") val redirectUrl: String? = null,
        @SerialName("Error") override val error: ResponseError?,
    ) : Request.Response {

        /**
         * Uses the same jsonTicketingParser as fromJson, so a Response written here can be read
         * back there.
         */
        fun toJson() = jsonTicketingParser.encodeToString(serializer(), this)

        companion object {
            // Catching Throwable means malformed or mismatched JSON gives null rather than an
            // exception, so callers must handle null.
            fun fromJson(str: String) =
                try {
                    jsonTicketingParser.decodeFromString(serializer(), str)
                } catch (th: Throwable) {
                    null
                }
        }
    }

    override val logTag: String = "CreateCiBoOrderRequest"
    override val endPoint: String = "Shop/CreateCiBoOrder"
    override val payloadSerializer = Payload.serializer()
    override val responseSerializer = Response.serializer()

}
