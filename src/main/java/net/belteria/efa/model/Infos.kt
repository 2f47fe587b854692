package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * Collection of affected lines and places, and current and historic infos
 */

@Serializable
data class Infos(
    val affected: Affected?  = null,
    val current: List<Info> = emptyList(),
    val historic: List<Info> = emptyList()
) {
    /**
     * Every field defaults to empty, so a missing "lines", "places" or "stops" key decodes as an
     * empty list rather than failing.
     */
    @Serializable
    data class Affected(val lines: List<Transportation> = emptyList(),
                        val places: List<Location> = emptyList(),
                        val stops: List<Location> = emptyList())

}
