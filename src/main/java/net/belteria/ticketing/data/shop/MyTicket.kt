/*
 * Defines the serializable shape every purchased ticket shares: read-only product, tariff,
 * validity, status and order identifiers, plus a subclass-supplied JSON encoding.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable

@Serializable
abstract class MyTicket {

    /**
     * Only price and barcode are var, so holders of a ticket can reassign them after construction,
     * while every other property stays fixed.
     */
    abstract var price: Double
    abstract fun toJson(): String

    abstract val productType: String
    abstract val productNumber: String
    abstract val ticketName: String
    abstract val tariff: String
    abstract val priceLevel: String
    abstract val canceled: Boolean
    abstract val refunded: Boolean
    abstract val validFrom: String
    abstract val validTo: String
    abstract val ticketId: String
    abstract val ticketClass: String
    abstract val bookingDate: String
    abstract val ticketType: String
    abstract val orderId: String
    abstract val orderTicketId: String
    abstract val orderTicketDetailId: String
    abstract var barcode: String


}
