/*
 * Holds a serializable ticket with quota counters and a list of purchased tickets alongside the
 * inherited MyTicket fields. It converts to and from JSON through the shared jsonTicketingParser,
 * and decoding returns null on failure.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

/**
 * Every parameter has a default, so JSON that lacks a key still decodes; absent quotas read as -1.
 */
@Serializable
data class CreditMyTicket(
    val allowedQuota: Int = -1,
    val usedQuota: Int = -1,
    var purchasedMyTickets: List<PurchasedMyTicket> = listOf(),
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

    companion object {
        fun fromJson(str: String): CreditMyTicket? = try {

            val daoObj: CreditMyTicket =
                jsonTicketingParser.decodeFromString(serializer(), str)

            daoObj
        } catch (t: Throwable) {
            // Throwable is caught, so malformed JSON and any other error give the same null, and
            // callers cannot tell them apart.
            null
        }
    }

    /**
     * Encodes with the same parser that fromJson decodes with.
     */
    override fun toJson(): String {
        val str =
            jsonTicketingParser.encodeToString(serializer(), this)

        return str
    }

}
