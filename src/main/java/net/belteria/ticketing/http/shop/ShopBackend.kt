/*
 * Holds a key, a base URL and two path segments, builds URLs by joining them, and converts itself
 * to and from JSON with jsonTicketingParser.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class ShopBackend(
    val key: String,
    val baseUrl: String,
    val voucherDir: String,
    val shopDir: String
) {

    fun generateShopUrl(): String {
        // Trailing whitespace in the segment is removed, but inner whitespace is kept.
        return "${baseUrl.trim()}/$shopDir".trim()
    }

    fun generateVoucherUrl(): String {
        return "${baseUrl.trim()}/$voucherDir".trim()
    }

    fun toJson(): String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }

    companion object {

        fun fromJson(str: String): ShopBackend? {
            // Any decoding failure gives null instead of throwing.
            return runCatching { jsonTicketingParser.decodeFromString(serializer(), str) }.getOrNull()
        }
    }

}
