/*
 * Holds one ticket record that kotlinx.serialization converts to and from JSON, with each property
 * mapped to a capitalized JSON key through its SerialName.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, price and refund have no default, so decoding fails when any of them is absent. Other
 * missing keys decode as null, or as 0 for the status and passenger counts.
 */
@Serializable
data class Ticket(
    @SerialName("ID")
    val id: Long,
    @SerialName("Origin")
    val origin: String? = null,
    @SerialName("Departure")
    val departure: String? = null,
    @SerialName("Destination")
    val destination: String? = null,
    @SerialName("Arrival")
    val arrival: String? = null,
    @SerialName("Price")
    val price: Double,
    @SerialName("Refund")
    val refund: Double,
    @SerialName("Pricing")
    val pricing: Pricing? = null,
    @SerialName("TripId")
    val tripId: String? = null,
    @SerialName("OrderStatus")
    val orderStatus: Int = 0,
    @SerialName("NumAdults")
    val numAdults: Int = 0,
    @SerialName("NumChildren")
    val numChildren: Int = 0,
    @SerialName("NumBikes")
    val numBikes: Int = 0,
)
