/*
 * Carries a serialized order result's trip endpoints, times and trip id.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field is nullable but defaults to an empty string when its key is absent.
 */
@Serializable
data class OrderResultTracking(
  @SerialName("Origin")
  val origin: String? = "",
  @SerialName("Destination")
  val destination: String? = "",
  @SerialName("Departure")
  val departure: String? = "",
  @SerialName("Arrival")
  val arrival: String? = "",
  @SerialName("TripId")
  val tripId: String? = "",
)
