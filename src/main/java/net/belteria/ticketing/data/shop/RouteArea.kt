/*
 * Serializable pair of optional id and name strings, read from JSON keys "Id" and "Name".
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing key decodes as an empty string, while an explicit JSON null stays null.
 */
@Serializable
data class RouteArea (
    @SerialName("Id")
    val id: String? = "",
    @SerialName("Name")
    val name: String? = "",
)
