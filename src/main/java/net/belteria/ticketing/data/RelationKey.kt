/*
 * Serializable record that nests RelationArea objects in areas, while scopeAreas holds plain
 * strings; absent fields decode to empty defaults.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

@Serializable
data class RelationKey(
    val id: String? = "",
    val name: String? = "",
    val code: String? = "",
    val areas: List<RelationArea>? = listOf(),
    val scopeAreas: List<String>? = listOf(),
)
