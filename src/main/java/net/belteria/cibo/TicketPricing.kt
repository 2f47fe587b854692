/*
 * Holds one ticket's price breakdown as an immutable record. It is filled either from an HTTP
 * `Pricing` response or from JSON, and written back to JSON through the shared `json` instance, so
 * `toJson` output can be fed to `fromJson`.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.cibo.http.cibo.Pricing

/**
 * Every property type must be serializable, including `TicketPriceOrderWindow`. JSON lacking the
 * last two keys still decodes, taking 0 and 0.0.
 */
@Serializable
data class TicketPricing (
    val fixPrice: Double,
    val demandRate: Double,
    val priceLevel: String?,
    val price: Double,
    val travelKilometer: Double,
    val kilometer: Double,
    val kilometerRounded: Double,
    val kilometerAccumulated: Double,
    val distancePrice: Double,
    val priceOrderWindow: List<TicketPriceOrderWindow>,
    val costFirst: Double,
    val numberFirst: Long,
    val costBike: Double,
    val numberBike: Long,
    val costChild: Double,
    val numberChild: Long,
    val additionalPrice: Double,
    val priceCalculationType: Int = 0,
    val prFixPriceDiscount: Double = 0.0
) {
    fun toJson() = json.encodeToString(this)

    companion object {
        // Catching `Throwable` turns malformed text or a missing required field into null rather
        // than an exception, so callers must handle null.
        fun fromJson(str: String) = try {
            json.decodeFromString<TicketPricing>(str)
        } catch (e: Throwable) {
            null
        }

        // A null response gives null; otherwise each field is copied unchanged.
        internal fun fromRequestData(response: Pricing?): TicketPricing? {
            if(response == null) return null
            // Each order window goes through `!!`, so a window that converts to null throws here
            // instead of yielding null.
            return TicketPricing (
                fixPrice = response.fixPrice,
                demandRate = response.demandRate,
                priceLevel = response.priceLevel,
                price = response.price,
                travelKilometer = response.travelKilometer,
                kilometer = response.kilometer,
                kilometerRounded = response.kilometerRounded,
                kilometerAccumulated = response.kilometerAccumulated,
                distancePrice = response.distancePrice,
                priceOrderWindow = response.priceOrderWindow.map{ TicketPriceOrderWindow.fromRequestData(it)!! },
                costFirst = response.costFirst,
                numberFirst = response.numberFirst,
                costBike = response.costBike,
                numberBike = response.numberBike,
                costChild = response.costChild,
                numberChild = response.numberChild,
                additionalPrice = response.additionalPrice,
                priceCalculationType = response.priceCalculationType,
                prFixPriceDiscount = response.prFixPriceDiscount
            )
        }
    }

}
