/*
 * Serializable zone record; absent fields take defaults, with both leg numbers at -1.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

@Serializable
data class Zone(
    val net: String = "",
    val fromLeg: Int = -1,
    val toLeg: Int = -1,
    val neutralZone: String = "",
    @Serializable(with = ZonesSerializer::class)
    val zones: List<List<String>> = emptyList(),
    val zonesUnited: List<String> = emptyList(),
)
