/*
 * Carries the order id and redirect URL from creating a CiBo order, encoded and decoded with the
 * shared jsonTicketingParser.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class CreateCiBoOrderResult (
    val orderId: String?,
    val redirectUrl: String?,
) {
    fun toJson(): String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Any decoding failure is caught and returns null rather than an exception.
         */
        fun fromJson(str: String): CreateCiBoOrderResult? {
            return try {
                jsonTicketingParser.decodeFromString(serializer(), str)
            } catch (ex: Throwable) {
                null
            }
        }

    }
}
