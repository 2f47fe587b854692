package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

/**
 * A key missing from the JSON takes the default shown, so an absent Redeemed reads as true.
 */
@Serializable
data class Voucher(
    @SerialName("TotalPrice") val totalPrice: Double? = 0.0,
    @SerialName("UsedPrice") val usedPrice: Double? = 0.0,
    @SerialName("Redeemed") val redeemed: Boolean = true,
    @SerialName("VatRate") val vatRate: Double? = 0.0,
    @SerialName("LastModified") val lastModified: String? = "",
    @SerialName("Usage") val usage: Int? = 0,
    @SerialName("ClientID") val cliendId: String? = "",
    @SerialName("VoucherNumber") val voucherNumber: String = "",
) {
    companion object {
        /**
         * runCatching turns any decode failure, such as malformed JSON or a wrong value type, into
         * null instead of an exception.
         */
        fun fromJson(str: String): Voucher? = runCatching {
            jsonTicketingParser.decodeFromString(serializer(), str)
        }.getOrNull()
    }

    /**
     * Uses the same shared parser as fromJson, so its output can be read back by fromJson.
     */
    fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)
}
