/*
 * Maps an order-result JSON object with capitalised keys onto string properties, encoding and
 * decoding through the shared jsonTicketingParser.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class CreateOrderResultPayload (
    @SerialName(value = "IsCanceled") val isCanceled: String = "",
    @SerialName(value = "PaymentID") val paymentId: String = "",
    @SerialName(value = "TicketFormat") val ticketFormat: String = "",
    @SerialName(value = "TicketOderIDs") val ticketOrderIds: String = ""
    ) {
    fun toJson(): String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }
    companion object {
        /**
         * Malformed input yields null rather than throwing.
         */
        fun fromJson(str: String): CreateOrderResultPayload? {
            return runCatching {
                jsonTicketingParser.decodeFromString(serializer(), str)
            }.getOrNull()
        }
    }
}
