/*
 * Holds one ticket from an order result, decoded from JSON with kotlinx.serialization, with each
 * PascalCase key mapped to a property through its SerialName.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ID is the only key without a default, so decoding fails when it is missing. Any other absent key
 * takes its default: strings become empty, lists empty, and UsedQuota -1. With default Json
 * settings, an explicit JSON null still gives null, because those properties are nullable.
 */
@Serializable
data class OrderResultTicketDetail(
    @SerialName("ID")
    val id: Long,
    @SerialName("Price")
    val price: Double? = 0.0,
    @SerialName("AreaNumber")
    val areaNumber: String? = "",
    @SerialName("AreaName")
    val areaName: String? = "",
    @SerialName("Origin")
    val origin: String? = "",
    @SerialName("ZoneName")
    val zoneName: String? = "",
    @SerialName("OriginName")
    val originName: String? = "",
    @SerialName("AlternativeAreaNumber")
    val alternativeAreaNumber: String? = "",
    @SerialName("ExtraAlternativeAreaNumber")
    val extraAlternativeAreaNumber: String? = "",
    @SerialName("ValidFrom")
    val validFrom: String? = "",
    @SerialName("ValidTo")
    val validTo: String? = "",
    @SerialName("QrCode")
    val qrCode: String? = "",
    @SerialName("ShortTrack")
    val shortTrack: String? = "",
    @SerialName("Dob")
    val dateOfBirth: String? = "",
    @SerialName("Holder")
    val holder: String? = "",
    @SerialName("Gender")
    val gender: String? = "",
    @SerialName("TariffArea")
    val tariffAreas: List<String>? = emptyList(),
    @SerialName("RouteArea")
    val routeAreas: List<RouteArea>? = emptyList(),
    @SerialName("UsedQuota")
    val usedQuota: Int? = -1
)
