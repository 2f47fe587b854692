/*
 * Serializable interchange record; coordinates use EFACoordSerializer, and absent fields decode to
 * their defaults.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

@Serializable
data class Interchange(
    val coords: List<@Serializable(with = EFACoordSerializer::class) EFACoord> = emptyList(),
    val desc: String = "",
    val type: Int = 0
)
