package net.belteria.tracking

/**
 * Provides a GPS location or, if available, a BLE beacon location as a suppier.
 * changes are send to listeners.
 */
class FusedLocationProvider(
    private val systemLocationProvider: SystemLocationProvider,
    private val beaconInfoProvider: net.belteria.tracking.beaconInfo.Provider
) : Provider(null), Provider.Listener {
    override val logTag: String = "Provider.FusedLocation"

    /**
     * Registers on both sources at construction, so updates are forwarded even before start is
     * called.
     */
    init {
        systemLocationProvider.addListener(this)
        beaconInfoProvider.addListener(this)
    }

    override fun start() {
        systemLocationProvider.start()
        beaconInfoProvider.start()
    }

    override fun stop() {
        systemLocationProvider.stop()
        beaconInfoProvider.stop()
    }

    override fun onProviderUpdate(provider: Provider, event: Event) {
        // if ble is out of range, use gps, if available
        if (event.action == Event.Action.LocationUnknown && provider == beaconInfoProvider) {
            logger.trace {"Received ${event.action.jsonKey}: $event"}
            val locationUpdate = systemLocationProvider.currentLocation()

            if (locationUpdate != null) {
                // The replacement event carries only action and location; other fields take their
                // defaults.
                val loc = Event(action = Event.Action.LocationUpdate, location = locationUpdate)
                logger.trace {"Sending available gps location: $loc"}
                sendEvent(loc)
            } else {
                logger.trace {"No valid GPS location available. sending ${event.action.jsonKey} event"}
                sendEvent(event)
            }
            return
        }

        // All other beacon events are forwarded unchanged, as beacons take priority.
        if (provider == beaconInfoProvider) {
            logger.trace {"Sending BLE event: $event"}
            sendEvent(event)
            return
        }

        // check for valid ble location, otherwise send gps event
        if (provider == systemLocationProvider && beaconInfoProvider.currentLocation() == null) {
            logger.trace {"Sending GPS event: $event"}
            sendEvent(event)
        }
    }

    override fun resumeProvider(events: List<Event>) {
        // do nothing
    }
}
