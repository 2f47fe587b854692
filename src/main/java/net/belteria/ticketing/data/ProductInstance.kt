/*
 * Serializable product record whose fields may all be null, with priceLevel read from the JSON key
 * "pricelevel".
 */
package net.belteria.ticketing.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductInstance(
    @SerialName("pricelevel") val priceLevel: String?,
    val areaNumber: String?,
    val id: String?,
    val name: String?
)
