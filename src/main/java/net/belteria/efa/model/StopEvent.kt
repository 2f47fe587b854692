/*
 * Holds one departure at a stop: the stop, the transport, the planned and optional estimated
 * departure times read as ISO 8601, plus the surrounding stops.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Location, transportation and the planned time have no defaults, so decoding requires them;
 * absent other fields become null, false or empty.
 */
@Serializable
data class StopEvent(
    val location: Location,
    val transportation: Transportation,
    @Serializable(with = ISO8601DateTimeSerializer::class) val departureTimeEstimated: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class) val departureTimePlanned: DateTime,
    val isRealtimeControlled: Boolean = false,
    val properties: Map<String, String> = emptyMap(),
    val infos: List<Info> = emptyList(),
    val previousLocations: List<Location> = emptyList(),
    val onwardLocations: List<Location> = emptyList()
) {
    /**
     * Omits the realtime flag, properties, infos and location lists.
     */
    override fun toString(): String {
        return "StopEvent(location=$location, transportation=$transportation, departureTimePlanned=$departureTimePlanned, departureTimeEstimated=$departureTimeEstimated)"
    }
}
