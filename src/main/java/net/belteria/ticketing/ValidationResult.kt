/*
 * Pairs a Product with a purchasability flag, and converts it to and from JSON text through the
 * shared jsonTicketingParserEncodingDefaults instance, so both directions use the same settings.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
public data class ValidationResult(
    val product: Product,
    val isPurchasable: Boolean,
) {
    public fun toJson(): String = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)

    public companion object {
        public fun fromJson(str: String): ValidationResult? {
            return try {
                jsonTicketingParserEncodingDefaults.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
