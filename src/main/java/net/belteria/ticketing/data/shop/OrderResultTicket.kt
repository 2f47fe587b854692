/*
 * Holds one ticket line of a shop order result, decoded with kotlinx.serialization from
 * capitalized JSON keys. Every property except id is nullable and has a default, so a missing key
 * takes that default under the default Json settings, while an explicit null stays null.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id has no default, so decoding fails without an ID key. An absent AllowedQuota or UsedQuota
 * decodes to -1, which stays distinct from a real zero.
 */
@Serializable
data class OrderResultTicket(

    @SerialName("ID")
    val id: Long,

    @SerialName("TicketId")
    val ticketId: String? = "",

    @SerialName("TicketName")
    val ticketName: String? = "",

    @SerialName("Refunded")
    val refunded: Boolean? = false,

    @SerialName("Price")
    val price: Double? = 0.0,

    @SerialName("Refund")
    val refund: Double? = 0.0,

    @SerialName("ValidFrom")
    val validFrom: String? = "",

    @SerialName("ValidTo")
    val validTo: String? = "",

    @SerialName("AllowedQuota")
    val allowedQuota: Int? = -1,

    @SerialName("UsedQuota")
    val usedQuota: Int? = -1,

    @SerialName("PriceLevel")
    val priceLevel: String? = "",

    @SerialName("TicketType")
    val ticketType: String? = "",

    @SerialName("TicketClass")
    val ticketClass: String? = "",

    @SerialName("EavCode")
    val eavCode: String? = "",

    @SerialName("Tariff")
    val tariff: String? = "",

    @SerialName("Details")
    val details: List<OrderResultTicketDetail>? = emptyList(),

    @SerialName("ProductNumber")
    val productNumber: String? = "",

    @SerialName("Canceled")
    val canceled: Boolean? = false

)
