/*
 * Holds one price record decoded by kotlinx.serialization, with each property bound to its JSON
 * key through @SerialName.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only pricePRReduction has a default, so a payload without PricePRReduction decodes it as 0.0;
 * priceLevel is the one property that can hold null.
 */
@Serializable
data class PriceOrderWindow(
    @SerialName("Duration") val duration: Long,
    @SerialName("Trips") val trips: Long,
    @SerialName("Price") val price: Double,
    @SerialName("PriceLevel") val priceLevel: String?,
    @SerialName("PriceLevelCap") val priceLevelCap: Double,
    @SerialName("Cap") val cap: Double,
    @SerialName("Accumulative") val accumulative: Double,
    @SerialName("OWID") val owID: Long,
    @SerialName("OWStart") val owStart: String,
    @SerialName("PriceGuarantee") val priceGuarantee: Double,
    @SerialName("DiscountLevel") val discountLevel: Double,
    @SerialName("PriceReduction") val priceReduction: Double,
    @SerialName("PricePRReduction") val pricePRReduction: Double = 0.0,
)
