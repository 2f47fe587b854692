/*
 * Pairs a numeric id with a product and converts it to and from JSON text through the shared
 * jsonTicketingParserEncodingDefaults instance.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.Product
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

@Serializable
data class ShoppingCartItem(
    val id: Double, // internal id for shopping cart item
    val product: Product
) {

    fun toJson() : String {
        return jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)
    }

    companion object {
        fun fromJson(str: String) : ShoppingCartItem? {
            // Any Throwable, such as malformed JSON or a missing field, becomes null rather than
            // propagating, so callers must handle a null item.
            return try {
                jsonTicketingParserEncodingDefaults.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
