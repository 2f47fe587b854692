/*
 * Serializable station with slot and vehicle lists, each defaulting to empty when absent.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

@Serializable
data class Station(
    val slots: List<Slots> = emptyList(),
    val vehicles: List<Vehicle> = emptyList(),
)
