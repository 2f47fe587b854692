/*
 * Represents a named stop with optional distance and position, encodes it as JSON, and converts it
 * to and from tracking events; fromEventStopInfo rebuilds a stop only when the stop info has both
 * a name and an id.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.tracking.Event

@Serializable
data class Stop(
    val name: String,
    val globalId: String,
    val distance: Double? = null,
    val lat: Double? = null,
    val lon: Double? = null
) {
    /**
     * Built only when both lat and lon are present, so a single missing coordinate means no
     * position at all.
     */
    internal val wgs84: Coordinate? get() = if (lat != null && lon != null) Coordinate(lat,  lon) else null

    fun toJson(): String = json.encodeToString(Stop.serializer(), this)

    /**
     * The event gets a location only when coordinates exist, and its stop info list always holds
     * just this one stop.
     */
    internal fun toEvent(locationSource: String?): Event {
        return Event(
            location = wgs84?.let { Event.Location(it, source = locationSource) },
            stopInfo = listOf(Event.StopInfo(globalId, name = name, distance = distance, coordinate = wgs84))
        )
    }

    // Stops are identified by name and global id only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Stop) return false
        return name == other.name && globalId == other.globalId
    }

    /**
     * Uses the same two fields as equals, which keeps hashCode consistent with it.
     */
    override fun hashCode(): Int = name.hashCode() * 31 + globalId.hashCode()

    companion object {
        fun fromJson(str: String): Stop? = try {
            json.decodeFromString<Stop>(str)
        } catch(_: Throwable) {
            null
        }

        internal fun fromEventStopInfo(stopInfo: Event.StopInfo?): Stop? {
            if (stopInfo == null) return null
            val name = stopInfo.name
            val id = stopInfo.id
            return if (name != null && id != null) {
                Stop(name, id, stopInfo.distance, stopInfo.coordinate?.lat, stopInfo.coordinate?.lon)
            } else null
        }
    }
}
