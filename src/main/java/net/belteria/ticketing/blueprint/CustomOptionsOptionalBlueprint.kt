/*
 * Carries a serializable ticket holder value under the TicketHolder key, optional when decoding.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomOptionsOptionalBlueprint(
	@SerialName("TicketHolder")
	var ticketHolder: String = "",
)
