/*
 * Serializable total with a currency; input lacking currency decodes as "eur".
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class Price(
    val total: Double,
    val currency: String = "eur"
)
