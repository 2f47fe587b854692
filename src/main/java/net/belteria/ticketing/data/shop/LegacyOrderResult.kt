/*
 * Holds one legacy order result, with fields mapped to capitalised JSON names, and converts it to
 * and from JSON through the shared jsonTicketingParser. Fields missing from the input take the
 * listed defaults: empty strings, zero prices and null dates.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class LegacyOrderResult(
    @SerialName("PurchaseId") val purchaseId: String? = "",
    @SerialName("TicketId") val ticketId: String? = "",
    @SerialName("Ticket") val ticket: String? = "",
    @SerialName("QrCode") val qrCode: String? = "",
    @SerialName("ValidFrom") val validFrom: String? = null,
    @SerialName("ValidTo") val validTo: String? = null,
    @SerialName("Origin") val origin: String? = "",
    @SerialName("PriceLevel") val priceLevel: String? = "",
    @SerialName("AreaNumber") val areaNumber: String? = "",
    @SerialName("Price") val price: Double? = 0.0,
    @SerialName("VatRate") val vatRate: Double? = 0.0,
    @SerialName("Dob") val dateOfBirth: String? = null,
    @SerialName("Holder") val holder: String? = "",
    @SerialName("Gender") val gender: String? = "",
) {

    fun toJson(): String =
        jsonTicketingParser.encodeToString(serializer(), this)

    companion object {

        fun fromJson(str: String): LegacyOrderResult? {
            // Any exception from decoding, such as malformed JSON or a mismatched field type, is
            // caught here, so callers get null and must check for it rather than catch.
            return runCatching {
                jsonTicketingParser.decodeFromString(serializer(), str)
            }.getOrNull()
        }

    }

}
