/*
 * Holds one leg of a journey as a serializable value, with every field defaulted so that entries
 * missing from the input decode to zero, false, null or an empty list.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

@Serializable
data class Leg(
    val duration: Int = 0,
    val distance: Int = 0,
    val isRealtimeControlled: Boolean = false,
    val origin: Location? = null,
    val destination: Location? = null,
    val transportation: Transportation? = null,
    val infos: List<Info> = listOf(),
    val hints: List<Info> = listOf(),
    val stopSequence: List<Location> = listOf(),
    val footPathInfo: List<FootPathInfo> = listOf(),
    val coords: List<@Serializable(EFACoordSerializer::class)EFACoord> = listOf(),
    val pathDescriptions: List<PathDescription> = listOf(),
    val interchange: Interchange? = null,
) {
    /**
     * Prints only origin, destination and transportation, leaving out the lists such as coords and
     * stopSequence.
     */
    override fun toString(): String {
        return "Leg(origin=$origin, destination=$destination, transportation=$transportation)"
    }
}
