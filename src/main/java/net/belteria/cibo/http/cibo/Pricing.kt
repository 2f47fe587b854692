/*
 * Holds a price breakdown decoded with kotlinx.serialization, where each @SerialName maps a
 * PascalCase JSON key onto a camelCase Kotlin property.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without a default must be present in the input, or decoding fails. The one exception
 * is priceLevel, which may also hold null. If the PriceCalculation or PRFixPriceDiscount keys are
 * absent, the fields fall back to 0 and 0.0. Number fields decode as Long, and cost and price
 * fields decode as Double.
 */
@Serializable
data class Pricing(
    @SerialName("FixPrice")
    val fixPrice: Double,
    @SerialName("DemandRate")
    val demandRate: Double,
    @SerialName("PriceLevel")
    val priceLevel: String?,
    @SerialName("Price")
    val price: Double,
    @SerialName("TravelKilometer")
    val travelKilometer: Double,
    @SerialName("Kilometer")
    val kilometer: Double,
    @SerialName("KilometerRounded")
    val kilometerRounded: Double,
    @SerialName("KilometerAccumulated")
    val kilometerAccumulated: Double,
    @SerialName("DistancePrice")
    val distancePrice: Double,
    @SerialName("PriceOrderWindow")
    val priceOrderWindow: List<PriceOrderWindow>,
    @SerialName("CostFirst")
    val costFirst: Double,
    @SerialName("NumberFirst")
    val numberFirst: Long,
    @SerialName("CostBike")
    val costBike: Double,
    @SerialName("NumberBike")
    val numberBike: Long,
    @SerialName("CostChild")
    val costChild: Double,
    @SerialName("NumberChild")
    val numberChild: Long,
    @SerialName("AdditionalPrice")
    val additionalPrice: Double,
    @SerialName("PriceCalculation")
    val priceCalculationType: Int = 0,
    @SerialName("PRFixPriceDiscount")
    val prFixPriceDiscount: Double = 0.0,
)
