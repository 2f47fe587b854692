/*
 * Serializable fare holding tickets and zones, each defaulting to empty.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

@Serializable
data class Fare(
    val tickets: List<Ticket> = emptyList(),
    val zones: List<Zone> = emptyList()) {
}
