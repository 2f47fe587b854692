/*
 * Models a ticket as a serializable data class that turns into JSON text and back through a shared
 * json instance, and is built field by field from an http ticket response, with nested pricing
 * converted by TicketPricing.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable

@Serializable
data class MyTicket(
    val id: Long,
    val origin: String?,
    val departure: String?,
    val destination: String?,
    val arrival: String?,
    val price: Double,
    val refund: Double,
    val pricing: TicketPricing? = null,
    val tripId: String?,
    val orderStatus: Int,
    val numAdults: Int,
    val numChildren: Int,
    val numBikes: Int
) {
    fun toJson(): String = json.encodeToString(serializer(), this)

    companion object {
        // Any Throwable during decoding, such as malformed text or a missing required field,
        // yields null instead of propagating.
        fun fromJson(str: String): MyTicket? =
            try {
                json.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }

        internal fun fromRequestData(response: net.belteria.cibo.http.cibo.Ticket?): MyTicket? {
            // A null response gives null; otherwise each field is copied positionally, so argument
            // order must match the constructor.
            if (response == null) return null

            return MyTicket(
                response.id,
                response.origin,
                response.departure,
                response.destination,
                response.arrival,
                response.price,
                response.refund,
                TicketPricing.fromRequestData(response.pricing),
                response.tripId,
                response.orderStatus,
                response.numAdults,
                response.numChildren,
                response.numBikes,
            )
        }
    }
}
