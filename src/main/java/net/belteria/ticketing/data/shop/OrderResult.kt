/*
 * Holds one order as read from JSON, mapping capitalized keys such as "ID" and "Tickets" onto
 * properties, and converts it to and from text through the shared jsonTicketingParser.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class OrderResult(
    @SerialName("ID")
    val id: Long,
    @SerialName("Price")
    val price: Double? = 0.0,
    @SerialName("Refund")
    val refund: Double? = 0.0,
    @SerialName("VatRate")
    val vatRate: Double? = 0.0,
    @SerialName("BookingDate")
    val bookingDate: String,
    @SerialName("Product")
    val productType: String? = "",
    @SerialName("CiBoID")
    val ciBoId: Long? = -1,
    @SerialName("Tracking")
    val tracking: OrderResultTracking? = null,
    @SerialName("Tickets")
    val tickets: List<OrderResultTicket>
) {

    fun toJson() = jsonTicketingParser.encodeToString(serializer(), this)

    companion object {
        // Any Throwable raised while decoding, such as from malformed text or a missing required
        // key like "BookingDate", returns null instead of propagating.
        fun fromJson(str: String): OrderResult? = try {
            jsonTicketingParser.decodeFromString(serializer(), str)
        } catch (e: Throwable) {
            null
        }
    }

}
