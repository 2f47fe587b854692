/*
 * Adapts the shared system location controller into a tracking LocationProvider. The controller
 * pushes each SystemLocation to onUpdate, which filters it and stores accepted fixes in
 * lastLocation before emitting a LocationUpdate event. currentLocation reads the same lastLocation
 * and discards it once it is older than 20 seconds. stop clears it, so the first update after a
 * restart is always sent.
 */
package net.belteria.tracking

import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.SystemLocation

class SystemLocationProvider(
    val context: Context
) : LocationProvider(null), net.belteria.common.util.SystemLocationProvider.Listener {
    private fun toEventLocation(location: SystemLocation): Event.Location =
        location.run {
            Event.Location(wgs84 = wgs84,
                accuracy = accuracy.toInt(),
                altitude = altitude,
                level = level,
                speed = speed,
                source = "gps",
                isMockLocation = isMockLocation)
        }

    private var lastLocation: SystemLocation? = null

    /**
     * Built with this object as its only listener, so the controller's updates arrive in onUpdate.
     */
    private val locationController = net.belteria.common.util.SystemLocationProvider(listOf(this), context)

    override val logTag = "SystemLocationProvider"

    override fun start() {
        locationController.start()
    }

    override fun stop() {
        locationController.stop()
        lastLocation = null
    }

    override fun currentLocation(): Event.Location? {
        // verify age of lastLocation
        val lastLocation = lastLocation ?: return null
        val now = DateTime()
        val delta = now - lastLocation.timeStamp
        val maxTimeSinceLocation = 20.0
        // The delta is compared with 20.0, which the log message treats as seconds.
        if (delta > maxTimeSinceLocation) {
            logger.trace {
                "currentLocation() lastLocation is older than 20 seconds. Dismiss."
            }
            // Clearing the field makes later calls return null until a new update arrives.
            this.lastLocation = null
            return null
        }
        return this.lastLocation?.let { toEventLocation(it) }
    }

    override fun onUpdate(location: SystemLocation) {
        val lastLocation = lastLocation
        if (lastLocation == null) {
            // first location update
            this.lastLocation = location
            sendLocationUpdate()
            return
        }

        val distance = lastLocation.wgs84.distance(location.wgs84)
        val timeDelta = location.timeStamp.secondsSince1970 - lastLocation.timeStamp.secondsSince1970
        // An update is accepted when it moved more than 5, is more than 10 seconds newer, or has a
        // smaller accuracy value. For example, 3 m after 12 s passes on time, but 3 m after 4 s
        // with equal accuracy is dropped.
        val sendUpdate = distance > 5 || timeDelta > 10 || location.accuracy < lastLocation.accuracy

        if (sendUpdate) {
            this.lastLocation = when {
                (distance < 1.0 && location.accuracy < lastLocation.accuracy) -> {
                    // The earlier timestamp is kept, so the 10 second rule and the 20 second age
                    // check keep counting from the earlier fix.
                    location.copy(timeStamp = lastLocation.timeStamp)
                }
                else -> location
            }
            sendLocationUpdate()
        } else {
            logger.trace { "Dropping location update. Distance $distance m, $timeDelta sec." }
        }
    }

    private fun sendLocationUpdate() = sendEvent(Event(
        action = Event.Action.LocationUpdate,
        location = lastLocation?.let { toEventLocation(it) }
    )
    )

    override fun resumeProvider(events: List<Event>) {
    }
}
