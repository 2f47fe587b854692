/*
 * Maps shop order results into a flat list of MyTicket values. toMyTickets walks each order ticket
 * and calls fillPurchasedTicket to build line items. A quota-based ticket is wrapped in a
 * CreditMyTicket, which is followed in the list by its line items. fillPurchasedTicket appends a Z
 * to tracking times that lack one, and for CiBo orders it takes validity and price from the order
 * rather than the detail. Personalization tickets and CiBo order responses are also converted into
 * their shop-facing forms.
 */
package net.belteria.ticketing.extension

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.shop.CreateCiBoOrderResult
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.OrderResultTicket
import net.belteria.ticketing.data.shop.OrderResultTicketDetail
import net.belteria.ticketing.data.shop.OrderResultTracking
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.http.shop.CreateCiBoOrderRequest

private val logger = Logging.logger("TicketingDataExtension")

/**
 * A quota ticket contributes its CreditMyTicket first and then the same PurchasedMyTicket objects
 * that the credit ticket holds in purchasedMyTickets. For example, a ticket with allowedQuota 5
 * and two details gives three entries.
 */
fun OrderResult.toMyTickets(): List<MyTicket> {
    val orderCreationDate = bookingDate
    val orderResultId = id
    val orderPrice = price?.toDouble() ?: 0.0
    val productType = productType

    val purchasedMyTickets = java.util.ArrayList<MyTicket>()
    this.tickets.forEach { ticket: OrderResultTicket ->
        if(ticket.ticketId == "storno") {
            return@forEach
        }
        // allowedQuota is asserted non-null, so a ticket without it throws a NullPointerException.
        // A value of 0 or more marks a credit ticket, and -1 or less marks a plain purchase.
        if (ticket.allowedQuota!! > -1) {

            // CreditTicket
            val lineItems = ArrayList<PurchasedMyTicket>()
            ticket.details?.forEach { ticketDetail ->
                lineItems.add(
                        fillPurchasedTicket(this, ticket, ticketDetail)

                )
            }

            val creditPurchasedTicket = CreditMyTicket(
                    allowedQuota = ticket.allowedQuota!!,
                    usedQuota = ticket.usedQuota ?: -1,
                    purchasedMyTickets = lineItems,
                    ticketName = ticket.ticketName ?: "",
                    ticketId = ticket.ticketId ?: "",
                    orderTicketId = ticket.id.toString(),
                    orderId = orderResultId.toString(),
                    bookingDate = orderCreationDate,
                    validFrom = ticket.validFrom ?: "",
                    validTo = ticket.validTo ?: "",
                    priceLevel = ticket.priceLevel ?: "",
                    ticketClass = ticket.ticketClass ?: "",
                    price = ticket.price ?: 0.0,
                    productType = productType ?: "",
                    tariff = ticket.tariff ?: "",
                    productNumber = ticket.productNumber ?: "",
                    canceled = ticket.canceled ?: false,
                    refunded = ticket.refunded ?: false,
                    ticketType = ticket.ticketType ?: ""

            )
            purchasedMyTickets.add(creditPurchasedTicket)

            purchasedMyTickets.addAll(lineItems)
        } else {
            // Purchased Ticket
            val detail = ticket.details?.firstOrNull()

            purchasedMyTickets.add(fillPurchasedTicket(this, ticket, detail))

        }
    }

    return purchasedMyTickets

}

/**
 * With a null ticketDetail, every detail field falls back to an empty string, an empty list or -1.
 * In that case orderTicketDetailId becomes the string "null", because toString is called on a
 * nullable value.
 */
fun fillPurchasedTicket(order: OrderResult, ticket: OrderResultTicket, ticketDetail: OrderResultTicketDetail?): PurchasedMyTicket {

    val routeAreas: MutableList<RelationArea> = ArrayList()
    ticketDetail?.routeAreas?.forEach {
        routeAreas.add(RelationArea(it.id, it.name))
    }
    var validFrom = ticketDetail?.validFrom
    var validUntil = ticketDetail?.validTo
    val usedQuota = ticketDetail?.usedQuota ?: -1
    // A detail with usedQuota above 0 is priced 0.0. A missing usedQuota counts as -1 and keeps
    // the detail price.
    var price = if (usedQuota > 0) 0.toDouble() else ticketDetail?.price
    var tracking: OrderResultTracking? = null
    if (order.tracking != null) {
        val trackingArrival = order.tracking!!.arrival
        // A time without a trailing Z gets one, so "12:00:00" becomes "12:00:00Z". A null time
        // becomes an empty string, so a copied tracking never holds null times.
        val arrival = if (trackingArrival == null) "" else if (trackingArrival.endsWith("Z")) trackingArrival else "${trackingArrival}Z"
        val trackingDeparture = order.tracking!!.departure
        val departure = if (trackingDeparture == null) "" else if (trackingDeparture.endsWith("Z")) trackingDeparture else "${trackingDeparture}Z"
        tracking = order.tracking!!.copy(departure = departure, arrival = arrival)
    }

    // For CiBo orders that have tracking, validity comes from the normalized departure and
    // arrival, and the price comes from the whole order. These override the detail values,
    // including a price set to 0 by usedQuota.
    if (order.productType == "CiBo" && (tracking != null)) {
            validFrom = tracking?.departure
            validUntil = tracking?.arrival
            price = order.price
    }

    return PurchasedMyTicket(
            barcode = ticketDetail?.qrCode  ?: "",
            origin = ticketDetail?.origin  ?: "",
            originName = ticketDetail?.originName  ?: "",
            areaNumber = ticketDetail?.areaNumber  ?: "",
            areaName = ticketDetail?.areaName  ?: "",
            zoneName = ticketDetail?.zoneName  ?: "",
            ticketHolderFullName = ticketDetail?.holder  ?: "",
            ticketHolderDateOfBirth = ticketDetail?.dateOfBirth  ?: "",
            ticketHolderGender = ticketDetail?.gender  ?: "",
            vatRate = order.vatRate ?: 0.toDouble(),
            tariffAreas = ticketDetail?.tariffAreas ?: listOf(),
            routeAreas = routeAreas,
            eavCode =  ticket.eavCode  ?: "",
            ciBoId =  order.ciBoId ?: -1,
            tracking = tracking,
            usedQuota = usedQuota,
            ticketName = ticket.ticketName  ?: "",
            ticketId = ticket.ticketId  ?: "",
            orderTicketId =  ticket.id.toString(),
            orderId =  order.id.toString(),
            bookingDate =  order.bookingDate,
            validFrom =  validFrom ?: "",
            validTo =  validUntil ?: "",
            priceLevel =  ticket.priceLevel  ?: "",
            ticketClass =  ticket.ticketClass  ?: "",
            price =  price ?: 0.toDouble(),
            productType =  order.productType ?: "",
            orderTicketDetailId =  ticketDetail?.id.toString(),
            tariff =  ticket.tariff  ?: "",
            productNumber =  ticket.productNumber  ?: "",
            canceled = ticket.canceled ?: false,
            refunded = ticket.refunded ?: false,
            ticketType = ticket.ticketType ?: ""

    )
}

/**
 * Timestamps are formatted with ISO8601Formatter, and absent values become empty strings.
 */
fun PersonalizationTicket.toExternalMyTicket(): ExternalMyTicket {

    // Fields are remapped under different names: tariff goes to productNumber and key to
    // ticketType.
    return ExternalMyTicket(
            userId = userId.toString(),
            externalTicketId = id?.toString() ?: "",
            created = created?.let { ISO8601Formatter.format(it) } ?: "",
            productNumber = tariff ?: "",
            priceLevel = priceLevel ?: "",
            ticketType = key ?: "",
            areaNumber = areaNumber ?: "",
            validFrom = validFrom?.let { ISO8601Formatter.format(it) } ?: "",
            validTo = validUntil?.let { ISO8601Formatter.format(it) } ?: "",
            ticketName = name ?: ""

    )
}

/**
 * The shop's CiBo order answer as the create-CiBo-order listener receives it; the numeric order id
 * becomes a string.
 */
fun CreateCiBoOrderRequest.Response.toCreateCiBoOrderResult(): CreateCiBoOrderResult =
    CreateCiBoOrderResult(orderId = orderId.toString(), redirectUrl = redirectUrl)
