/*
 * Represents one ticket from an external source as a MyTicket and converts it to and from JSON
 * through the shared jsonTicketingParser. Callers can change only price and barcode after
 * construction.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

/**
 * Every property has a default, so decoding still succeeds when a JSON key is absent: strings
 * become empty, price becomes 0.0 and the flags become false.
 */
@Serializable
data class ExternalMyTicket(
    val created: String = "",
    val areaNumber: String = "",
    val externalTicketId: String = "",
    val userId: String = "",
    override val ticketName: String = "",
    override val ticketId: String = "",
    override val orderTicketId: String = "",
    override val orderId: String = "",
    override val bookingDate: String = "",
    override val validFrom: String = "",
    override val validTo: String = "",
    override val priceLevel: String = "",
    override val ticketClass: String = "",
    override var price: Double = 0.0,
    override var barcode: String = "",
    override val productType: String = "",
    override val orderTicketDetailId: String = "",
    override val tariff: String = "",
    override val productNumber: String = "",
    override val canceled: Boolean = false,
    override val refunded: Boolean = false,
    override val ticketType: String = "",
) : MyTicket() {
    override fun toJson(): String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Returns null instead of throwing on malformed or mismatched input, because runCatching
         * absorbs any decoding exception.
         */
        fun fromJson(str: String): ExternalMyTicket? {
            return runCatching {
                jsonTicketingParser.decodeFromString(serializer(), str)
            }.getOrNull()
        }
    }
}
