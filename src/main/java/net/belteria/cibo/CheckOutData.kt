/*
 * Serializable record of a checked-out trip: its start and end stops, check-in and check-out
 * times, and price figures. It is built from the legs of a check-out response's trip, and it
 * converts to and from JSON, with failed decoding returning null.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.common.logger.Logging

@Serializable
data class CheckOutData(
    val tripId: String,
    val ticketOrderId: Long,
    val origin: Stop,
    val destination: Stop?,
    val checkInTime: String,
    val checkOutTime: String?,
    val price: Double,
    val priceCap: Double,
    val refund: Double
) {
    fun toJson(): String = json.encodeToString(serializer(), this)

    companion object {
        fun fromJson(str: String): CheckOutData? {
            return try {
                json.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }

        // Returns null and logs the response when the response or its trip is absent.
        internal fun fromCheckOutResponse(response: CheckOutRequest.Response?, tripId: String): CheckOutData? {
            val trip = response?.trip
            if (trip == null) {
                Logging.logger("CiBo").error { "Could not generate CheckOutData. Trip is null. $response" }
                return null
            }

            // Assumes at least one leg, since first() and last() throw on an empty list; with a
            // single leg, both ends come from that leg.
            val firstLeg = trip.legs.first()
            val start = Stop(firstLeg.origin, firstLeg.originId)

            val lastLeg = trip.legs.last()
            // The destination is set only when both its name and its id are present.
            val end = if (lastLeg.destination != null && lastLeg.destinationId != null) {
                Stop(lastLeg.destination, lastLeg.destinationId)
            } else {
                null
            }

            return CheckOutData(
                tripId = tripId,
                ticketOrderId = response.ticketOrderId,
                origin = start,
                destination = end,
                checkInTime = firstLeg.departure,
                checkOutTime = lastLeg.arrival,
                price = trip.price,
                priceCap = trip.priceCap,
                refund = trip.refund
            )
        }
    }
}
