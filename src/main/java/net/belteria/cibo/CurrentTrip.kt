/*
 * Serializable trip state: the check-in payload and its response, with an optional check-out stop
 * and token that default to null.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.cibo.CheckInRequest

@Serializable
internal data class CurrentTrip(
    val checkIn: CheckInRequest.Payload,
    val ticket: CheckInRequest.Response,
    val checkOutLocation: Stop? = null,
    val token: String? = null
)
