/*
 * Holds one purchased ticket's holder, area, route, price and order data, and converts it to and
 * from JSON with the shared ticketing parser. The inherited MyTicket fields are filled through
 * constructor overrides, toJson encodes an instance, and fromJson decodes the same shape back.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.jsonTicketingParser

/**
 * Every constructor parameter has a default, so an instance can be built with no arguments; ciBoId
 * and usedQuota default to -1 rather than 0.
 */
@Serializable
data class PurchasedMyTicket(

    var origin: String = "",
    var originName: String = "",
    var areaNumber: String = "",
    var areaName: String = "",
    var zoneName: String = "",
    var ticketHolderFullName: String = "",
    var ticketHolderDateOfBirth: String = "",
    var ticketHolderGender: String = "",
    var vatRate: Double = 0.0,
    val tariffAreas: List<String> = listOf(),
    val routeAreas: List<RelationArea> = listOf(),
    val eavCode: String = "",
    val ciBoId: Long = -1,
    val tracking: OrderResultTracking? = null,
    val usedQuota: Int = -1,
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
    override val ticketType: String = ""

) : MyTicket() {

    /**
     * Uses this class's generated serializer, so the output follows its property list and the
     * parser's settings.
     */
    override fun toJson() = jsonTicketingParser.encodeToString(
        serializer(),
        this
    )

    companion object {
        fun fromJson(str: String): PurchasedMyTicket? {
            // runCatching turns any thrown error, such as malformed JSON, into a null result, so
            // callers must handle null instead of catching.
            return runCatching {
                jsonTicketingParser.decodeFromString(serializer(), str)
            }.getOrNull()
        }
    }

}
