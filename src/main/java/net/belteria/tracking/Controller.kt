/*
 * Declares the tracking controller contract: lifecycle calls (start, pause, stop, some taking an
 * Event), per-provider enabling, resuming from earlier events, listener registration for Event
 * updates, and nearby-stop lookups.
 */
package net.belteria.tracking

import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context

interface Controller {
    val isRunning: Boolean
    fun start()
    fun start(event: Event)
    fun pause()
    fun stop()
    fun stop(event: Event)
    fun setProviderStatus(type: Provider, enabled: Boolean)
    fun resumeTracking(previousEvents: List<Event>)

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    /**
     * Both overloads default to at most five stops within a maximum distance of 1000.0.
     */
    fun getNearbyStops(wgs84: Coordinate, num: Int = 5, maxDistance: Double = 1_000.0): List<Event.StopInfo>
    fun getNearbyStops(mrcv: Coordinate2d, num: Int = 5, maxDistance: Double = 1_000.0): List<Event.StopInfo>

    fun interface Listener {
        fun onUpdate(event: Event)
    }

    enum class Provider {
        Location,
        StopInfo,
        RouteInfo,
        VehicleInfo,
        AltitudeInfo,
    }

    val context: Context
}
