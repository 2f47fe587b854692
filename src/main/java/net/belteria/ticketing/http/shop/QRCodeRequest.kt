/*
 * Defines a POST request to "Shop/QRCode" that sends an ID and gets back a QR code string or an
 * error. It gives its PostRequest base the endpoint, a log tag and the serializers for the payload
 * and the response.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.common.http.base.PostRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.jsonTicketingParser

class QRCodeRequest(payload: Payload) : PostRequest<QRCodeRequest.Payload, QRCodeRequest.Response>(payload) {

    /**
     * If the "QrCode" key is absent, qrCode falls back to an empty string, but a JSON null still
     * decodes to null.
     */
    @Serializable
    data class Response(
        @SerialName("QrCode")
        val qrCode: String? = "",
        @SerialName("Error")
        override val error: ResponseError?
    ) : Request.Response {

        companion object {
            // Returns null if the string can't be parsed.
            public fun fromJson(str: String) : Response? {
                // Any Throwable is caught here, not just serialization errors, so every decode
                // failure becomes null.
                return try {
                    jsonTicketingParser.decodeFromString<Response>(str)
                } catch (t: Throwable){
                    null
                }
            }
        }

        /**
         * This uses the same jsonTicketingParser as fromJson, so it writes the "QrCode" and
         * "Error" keys.
         */
        public fun toJson() : String {
            return jsonTicketingParser.encodeToString<Response>(this)
        }
    }

    /**
     * The ID goes out under the JSON key "ID".
     */
    @Serializable
    data class Payload(
        @SerialName("ID")
        val id: Long
    )

    override val endPoint: String
        get() = "Shop/QRCode"
    override val logTag: String
        get() = "QRCodeRequest"

    override val responseSerializer: KSerializer<Response>
        get() = Response.serializer()
    override val payloadSerializer: KSerializer<Payload>
        get() = Payload.serializer()
}
