/*
 * Represents one order-window pricing record as a serializable value that is filled from a
 * PriceOrderWindow response or from JSON and written back to JSON. Both directions go through the
 * same json instance, so its settings decide the text format.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import net.belteria.cibo.http.cibo.PriceOrderWindow

@Serializable
data class TicketPriceOrderWindow (
    val duration: Long,
    val trips: Long,
    val price: Double,
    val priceLevel: String?,
    val priceLevelCap: Double,
    val cap: Double,
    val accumulative: Double,
    val owID: Long,
    val owStart: String,
    val priceGuarantee: Double,
    val discountLevel: Double,
    val priceReduction: Double,
    val pricePRReduction: Double = 0.0
) {
    fun toJson(): String {
        return json.encodeToString(this)
    }
    companion object {
        /**
         * Any failure while decoding, such as malformed text or a missing required field, returns
         * null instead of throwing.
         */
        fun fromJson(str : String): TicketPriceOrderWindow? {
            return try {
                json.decodeFromString(str)
            } catch (e: Throwable) {
                null
            }
        }

        /**
         * A null response yields null. Otherwise each field is copied unchanged, including
         * pricePRReduction, so that field's default of 0.0 is never used here.
         */
        internal fun fromRequestData(response: PriceOrderWindow?): TicketPriceOrderWindow? {
            return if (response === null) {
                null
            } else TicketPriceOrderWindow(
                duration = response.duration,
                trips = response.trips,
                price = response.price,
                priceLevel = response.priceLevel,
                priceLevelCap = response.priceLevelCap,
                cap = response.cap,
                accumulative = response.accumulative,
                owID = response.owID,
                owStart = response.owStart,
                priceGuarantee = response.priceGuarantee,
                discountLevel = response.discountLevel,
                priceReduction = response.priceReduction,
                pricePRReduction = response.pricePRReduction
            )

        }
    }
}
