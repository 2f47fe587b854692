package net.belteria.tracking.beaconInfo

import net.belteria.common.util.Beacon
import net.belteria.common.util.BeaconScanner
import net.belteria.common.util.Context
import net.belteria.tracking.Event
import net.belteria.tracking.LocationProvider

class Provider(
    beaconFile: String,
    listeners: List<net.belteria.tracking.Provider.Listener>,
    context: Context,
    scanIntervalInSeconds: Int = 10
) :
    LocationProvider(listeners), BeaconScanner.Listener {

    override val logTag = "BeaconInfo"
    /**
     * The list is sorted by uuid, then major, then minor, so searchBeaconInfos can binary-search
     * it with the same key order.
     */
    private val beaconInfos: List<Event.BeaconInfo> =
        Parser.parseFile(beaconFile, context).sortedWith { a, b ->
            var uuidComparison = a.uuid.compareTo(b.uuid)
            if(uuidComparison == 0) {
                uuidComparison = a.major - b.major
            }
            if(uuidComparison == 0) {
                uuidComparison = a.minor - b.minor
            }
            uuidComparison
        }

    private val scanner = BeaconScanner(UUIDs, this, context, scanIntervalInSeconds)

    constructor(beaconFile: String, context: Context) : this(
        beaconFile,
        listeners = emptyList(),
        context
    )

    override fun start() {
        // On devices without beacon scanning the provider stays silent instead of failing.
        try {
            scanner.start()
        } catch (e: UnsupportedOperationException) {
            // beacon scanning is not supported on this device
        }
    }

    override fun stop() {
        scanner.stop()
        // Resetting both caches makes the first scan after a restart send fresh events.
        lastEvent = Event()
        lastMapped = null
    }

    override fun resumeProvider(events: List<Event>) {
        // no implementation
    }

    override fun currentLocation() = lastEvent.location

    override fun onScanFinished(scanner: BeaconScanner, beacons: List<Beacon>) {
        // find matching beacons
        val mapped = beacons.sortedBy { it.distance }.mapNotNull { searchBeaconInfos(it) }
        // A BeaconUpdate is sent only when the matched list differs from the previous scan.
        if (mapped != lastMapped) {
            sendEvent(Event(beaconInfo = mapped, action = Event.Action.BeaconUpdate))
            lastMapped = mapped
        }
        // send location updates to listeners
        if (mapped.isEmpty()) {
            // Clearing lastEvent here means the next valid position always differs from it and is
            // sent.
            if (mapped.isEmpty() && beacons.isNotEmpty()) {
                // found ibeacons but they could not be matched to beacon-infos
                logger.debug { "Could not match any the following beacons: $beacons" }
            }
            // no beacons found within range
            if (lastEvent.location != null) {
                // location lost
                sendEvent(Event(action = Event.Action.LocationUnknown,
                    location = Event.Location(source = "beacon")))
            }
            lastEvent = Event()
            return
        }
        val position = getPosition(mapped)
        if (position == null) {
            // no position estimate could be calculated
            if (lastEvent.location != null) {
                // reset, in order to send an update the next time a position is calculated
                lastEvent = Event()
            }
            return
        }
        val previousEvent = lastEvent
        lastEvent = Event(action = Event.Action.LocationUpdate,
            beaconInfo = mapped,
            location = Event.Location(wgs84 = position.coord.toWGS84().roundedValues(),
                accuracy = position.distance!!.toInt(),
                source = "beacon",
                level = position.level))
        // Identical consecutive locations are not re-sent to listeners.
        if (previousEvent != lastEvent) {
            sendEvent(lastEvent)
        }
    }

    private fun getPosition(beacons: List<Event.BeaconInfo>): Event.BeaconInfo? {
        // assume that the closest beacon has the highest weight and the position
        return beacons.firstOrNull()
    }

    private var lastEvent = Event()
    private var lastMapped: List<Event.BeaconInfo>? = null

    // returns a beaconInfo having the same uuid, major, minor as the beacon param
    private fun searchBeaconInfos(beacon: Beacon): Event.BeaconInfo? {
        // This comparator must order keys exactly as the sort above does, otherwise binarySearch
        // misses entries that are present.
        val index = beaconInfos.binarySearch { a ->
            var uuidComparison = a.uuid.compareTo(beacon.uuid)
            if(uuidComparison == 0) {
                uuidComparison = a.major - beacon.major
            }
            if(uuidComparison == 0) {
                uuidComparison = a.minor - beacon.minor
            }
            uuidComparison
        }
        if (index < 0) {
            return null
        }
        // The copy carries the measured distance of this scan and leaves the parsed entry
        // untouched.
        return beaconInfos[index].copy(distance = beacon.distance)
    }
}
