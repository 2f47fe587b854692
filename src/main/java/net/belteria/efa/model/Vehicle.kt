/*
 * Serializable vehicle record whose id and type default to empty strings.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

@Serializable
data class Vehicle(
    val id: String = "",
    val vehType: String = "",
)
