/*
 * Holds zone and tariff data for kotlinx.serialization; absent keys take empty or false defaults,
 * while an explicit JSON null still decodes as null.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two JSON keys differ from property names: "pricelevel" fills priceLevel and "authority" fills
 * tariffAuthority.
 */
@Serializable
data class ZoneInfo(
    val zones: List<String>? = emptyList(),
    val tariffArea: String? = "",
    @SerialName("pricelevel")
    val priceLevel: String? = "",
    val areaNumber: String? = "",
    val intersectionArea: Boolean? = false,
    @SerialName("authority")
    val tariffAuthority: String? = "",
)
