/*
 * Converts an order-creation result, a list of MyTicket plus a redirect URL, to and from JSON
 * through the shared jsonTicketingParser.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class CreateOrderRequestResult (
    val myTickets: List<MyTicket>,
    val redirectUrl: String
) {
    fun toJson(): String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }
    companion object {
        /**
         * Any decoding exception is caught and becomes null, so callers must check for null.
         */
        fun fromJson(str: String): CreateOrderRequestResult? {
            return runCatching {
                jsonTicketingParser.decodeFromString(serializer(), str)
            }.getOrNull()
        }
    }
}
