/*
 * Describes one order record as exchanged in JSON through kotlinx.serialization. Each property
 * maps to a PascalCase key through @SerialName, and the nested purchase detail decodes with its
 * own serializer.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and has a default. A key missing from the input takes its default: ""
 * for strings, 0 or 0.0 for numbers, an empty map for purchaseUser, and null for
 * purchaseTicketDetail. A key sent as JSON null still decodes to null, so readers must handle both
 * an empty value and null.
 */
@Serializable
data class Order(
    @SerialName("TicketId")
    val ticketId: String? = "",
    @SerialName("Ticket")
    val ticket: String? = "",
    @SerialName("Tariff")
    val tariff: String? = "",
    @SerialName("Origin")
    val origin: String? = "",
    @SerialName("OriginName")
    val originName: String? = "",
    @SerialName("AreaNumber")
    val areaNumber: String? = "",
    @SerialName("DateTime")
    val dateTime: String? = "",
    @SerialName("DateTimeUntil")
    val dateTimeUntil: String? = "",
    @SerialName("Price")
    val price: Double? = 0.0,
    @SerialName("VatRate")
    val vatRate: Double? = 0.0,
    @SerialName("AllowedQuota")
    val allowedQuota: Int? = 0,
    @SerialName("UseQuota")
    val useQuota: Int? = 0,
    @SerialName("CustomerContractualPartner")
    val customerContractualPartner: String? = "",
    @SerialName("PriceLevel")
    val priceLevel: String? = "",
    @SerialName("TicketClass")
    val ticketClass: String? = "",
    @SerialName("EavCode")
    val eavCode: String? = "",
    @SerialName("TimeValidity")
    val timeValidity: Int? = 0,
    @SerialName("PurchaseUser")
    val purchaseUser: Map<String, String>? = mapOf(),
    @SerialName("ProductNumber")
    val productNumber: String? = "",
    @SerialName("PurchaseTicketDetail")
    val purchaseTicketDetail: PurchaseTicketDetail? = null,
    @SerialName("ZoneName")
    val zoneName: String? = "",
    @SerialName("Zone")
    val zone: String? = "",
    @SerialName("TargetZoneName")
    val targetZoneName: String? = "",
    @SerialName("TargetZone")
    val targetZone: String? = "",
    @SerialName("AreaChoice")
    val areaChoice: String? = "",
)
