/*
 * Single-string wrapper, serialized as an object with one value field.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class PriceLevel(
    val value: String
)
