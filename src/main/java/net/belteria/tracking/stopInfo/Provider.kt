/*
 * Turns GPS and beacon location events from a fused location provider into StopFound, StopUpdate
 * and StopLost events for the stop the device is at. Stops are read from tile data loaded around
 * each coordinate. GPS fixes snap to stops within the default radius of snapped, while beacon
 * fixes match a stop by global id. The current stop and the last GPS event are shared state: start
 * subscribes to the provider, stop unsubscribes and clears both, and resumeProvider rebuilds both
 * from earlier events.
 */
package net.belteria.tracking.stopInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context
import net.belteria.tracking.Event
import net.belteria.tracking.FusedLocationProvider
import net.belteria.tracking.TileProvider

class Provider(
    private val locationProvider: FusedLocationProvider,
    private val configuration: StopInfoProviderConfiguration,
    listeners: List<net.belteria.tracking.Provider.Listener> = listOf(),
    context: Context,
) : TileProvider<Info>(listeners, net.belteria.tracking.stopInfo.Parser("STOP_AREA.bin", context)), net.belteria.tracking.Provider.Listener {

    /**
     * Most recent GPS event that had a WGS84 coordinate, or any located LocationUpdate restored by
     * resumeProvider; beacon updates without a beacon fall back to it.
     */
    private var lastLocation: Event? = null
    /**
     * Current stop, or null when none is reported; it is set to the first element of each found or
     * updated list and cleared on every StopLost.
     */
    private var snappedStopInfo: Event.StopInfo? = null

    override val logTag: String = "Provider.StopInfo"

    /**
     * Ids of stops that have beacons, read once at construction; they are left out of GPS snapping
     * unless allowGpsSnapOnStopsWithBeacon is set.
     */
    private val beaconGlobalIds: HashSet<String> = net.belteria.tracking.beaconInfo.Parser.parseFile("STOP_AREA_Beacon.bin", context).map { it.globalId }.toHashSet()

    override fun start() {
        locationProvider.addListener(this)
    }

    override fun stop() {
        locationProvider.removeListener(this)
        // Both fields are reset, so the next start begins with no stop and no fallback location.
        snappedStopInfo = null
        lastLocation = null
    }

    override fun resumeProvider(events: List<Event>) {
        // Only the last location update and the first stop of the last stop event (none if lost)
        // are kept, so restoring replays the latest state.
        var location: Event? = null
        var stops: Event.StopInfo? = null
        for (event in events) {
            if (event.action == Event.Action.LocationUpdate && event.location != null) {
                location = event
            } else if(event.stopInfo != null) {
                // Example: StopFound [A, B] then StopUpdate [C] restores C, while StopFound [A, B]
                // then StopLost [A] restores null.
                stops = if (event.action == Event.Action.StopLost) null else event.stopInfo?.firstOrNull()
            }
        }

        this.lastLocation = location
        this.snappedStopInfo = stops
    }

    override fun onProviderUpdate(provider: net.belteria.tracking.Provider, event: Event) {
        // A LocationUpdate must carry a location, or the !! throws; sources other than gps and
        // beacon are ignored.
        if (event.action == Event.Action.LocationUpdate && event.location!!.source == "gps") {
            onLocationUpdate(event)
        } else if (event.action == Event.Action.LocationUpdate && event.location!!.source == "beacon") {
            onBeaconUpdate(event)
        } else if (event.action == Event.Action.LocationUnknown) {
            // A StopLost is sent only if a stop was current.
            snappedStopInfo?.let { oldStop ->
                sendEvent(Event(action = Event.Action.StopLost, stopInfo = listOf(oldStop)))
                snappedStopInfo = null
            }
        }
    }

    private fun onLocationUpdate(event: Event?) {
        if (event == null) {
            return
        }
        val location = event.location!!
        val oldStop = snappedStopInfo
        // Fixes without WGS84 return before lastLocation is set, so the beacon fallback never
        // replays them.
        val mrcvCoord = location.wgs84 ?: return

        // saves the event for the timestamp look up in beacon updates
        lastLocation = event

        // do not snap locations with beacon global ids
        val snappedMrcv = snappedStopInfos(mrcvCoord.toMRCV(), !configuration.allowGpsSnapOnStopsWithBeacon)
        val accuracy = location.accuracy

        // With accuracy missing or at least 600 (for example 850), no stop is found; the current
        // one is lost only when no snapped stop shares its parentId, e.g. when nothing is in
        // range.
        if (accuracy == null || accuracy.toInt() >= 600) {
            // low accuracy setting

            if (oldStop != null) {
                // if the location is snapped to another stop we "lose" the stop

                if (!snappedMrcv.containsStop(oldStop)) {
                    sendEvent(Event(action = Event.Action.StopLost, stopInfo = listOf(oldStop)))
                    snappedStopInfo = null
                }
            }
            return
        }

        // All snapped stops are reported nearest first, and the nearest becomes current.
        if (oldStop == null) {
            // no stop snapped yet, report the snapped stops if there are any
            if (snappedMrcv.any()) {
                sendEvent(Event(action = Event.Action.StopFound, stopInfo = snappedMrcv))
                snappedStopInfo = snappedMrcv.first()
            }
        } else {
            // if the new stop area is not the same, we send an event

            if (snappedMrcv.containsStopArea(oldStop)) {
                return
            }

            // the parent stop must be equal to send an update
            if (snappedMrcv.containsStop(oldStop)) {
                sendEvent(Event(action = Event.Action.StopUpdate, stopInfo = snappedMrcv))
                snappedStopInfo = snappedMrcv.first()
            } else {
                sendEvent(Event(action = Event.Action.StopLost, stopInfo = listOf(oldStop)))
                snappedStopInfo = null
                if (snappedMrcv.any()) {
                    snappedStopInfo = snappedMrcv.first()
                    sendEvent(Event(action = Event.Action.StopFound, stopInfo = snappedMrcv))
                }
            }
        }
    }

    private fun onBeaconUpdate(event: Event) {
        val oldStop = snappedStopInfo
        // With no beacon in the event: nothing happens without a current stop, a GPS event under
        // 30 seconds old is replayed through onLocationUpdate, and anything older (e.g. 45 s)
        // loses the stop.
        val newStopInfo = filterBeacon(event.beaconInfo?.firstOrNull() ?: run {
            if (oldStop == null) {
                return
            }

            val lastLocation = lastLocation
            if (lastLocation != null && lastLocation.datetime.secondsSinceNow() < 30) {
                // if the lastLocation is no older than 30 seconds

                return onLocationUpdate(lastLocation)
            }

            return sendStopLost(oldStop)
        })?.toEventStopInfo(event.beaconInfo?.firstOrNull()?.coord)

        // A beacon whose globalId matches no loaded stop counts as leaving the current stop.
        if (newStopInfo == null) {
            // check if we have an old stop to lose
            oldStop?.let { sendStopLost(it) }
            return
        }

        when {
            oldStop == null -> sendStopFound(newStopInfo)

            // if the new stop is the same, we do not do anything
            newStopInfo.id?.let { it == oldStop.id } ?: false -> return

                // if the new stop has the same parent, we send an update
            newStopInfo.parentId?.let { it == oldStop.parentId } ?: false -> sendStopUpdate(newStopInfo)

            else -> {
                sendStopLost(oldStop)
                sendStopFound(newStopInfo)
            }
        }
    }

    private fun sendStopLost(stopInfo: Event.StopInfo) {
        sendStopLost(listOf(stopInfo))
    }

    private fun sendStopLost(stopInfo: List<Event.StopInfo>) {
        sendEvent(Event(action = Event.Action.StopLost, stopInfo = stopInfo))
        this.snappedStopInfo = null
    }

    private fun sendStopFound(stopInfo: Event.StopInfo) {
        sendStopFound(listOf(stopInfo))
    }

    private fun sendStopFound(stopInfo: List<Event.StopInfo>) {
        sendEvent(Event(action = Event.Action.StopFound, stopInfo = stopInfo))
        // stopInfo[0] needs a non-empty list; the single-stop overloads always pass one element.
        this.snappedStopInfo = stopInfo[0]
    }

    private fun sendStopUpdate(stopInfo: Event.StopInfo) {
        sendStopUpdate(listOf(stopInfo))
    }

    private fun sendStopUpdate(stopInfo: List<Event.StopInfo>) {
        sendEvent(Event(action = Event.Action.StopUpdate, stopInfo = stopInfo))
        this.snappedStopInfo = stopInfo[0]
    }

    /**
     * Stops are grouped by configuration.infoNameProvider(parentId, parentName), and the closest
     * stop per group is kept. Example: platforms of one station at 40 and 55 give one entry at 40;
     * at most num groups are returned, nearest first.
     */
    fun getNearbyStops(coord: Coordinate2d, num: Int, maxDistance: Double = Double.MAX_VALUE): List<Info> {
        class Group(var distance: Double, var info: Info)

        val groupMap: LinkedHashMap<String, Group> = LinkedHashMap()

        filterDistance(coord, maxDistance).forEach {
            val name = configuration.infoNameProvider(it.first.parentId, it.first.parentName)
            groupMap[name]?.run {
                if (it.second < distance) {
                    distance = it.second
                    info = it.first
                }
            } ?: kotlin.run {
                groupMap[name] = Group(it.second, it.first)
            }
        }

        // sortedBy is stable, so groups at equal distance keep the order in which they were first
        // seen.
        return groupMap.values.sortedBy { it.distance }.take(num).map { it.info }
    }

    /**
     * Returns the stops within [maxDistance] of [coordinate2d], nearest first
     */
    private fun snapped(coordinate2d: Coordinate2d, maxDistance: Double = 30.0): List<Info> {
        // The default of 30 is the radius used for all GPS snapping.
        return filterDistance(coordinate2d, maxDistance).sortedBy { it.second }.map { it.first }.toList()
    }

    private fun snappedStopInfos(mrcvLocation: Coordinate2d, filterBeacons: Boolean): List<Event.StopInfo> {
        return snapped(mrcvLocation).let {
            if (filterBeacons) {
                it.filter { stopInfo -> !beaconGlobalIds.contains(stopInfo.id) }
            } else it
        }.map { it.toEventStopInfo(mrcvLocation) }
    }

    private fun filterBeacon(beacon: Event.BeaconInfo): Info? {
        // Tiles around the beacon are loaded first; then every info is scanned, and the first one
        // whose id equals the beacon's globalId is returned.
        loadUnloadTiles(beacon.coord)

        root?.nodes?.forEach { node ->
            if (node.leafs.isNullOrEmpty()) {
                return@forEach
            }
            node.leafs?.forEach { leaf ->
                if (leaf.infos.isNullOrEmpty()) {
                    return@forEach
                }
                leaf.infos?.forEach { info ->
                    if (info.id == beacon.globalId) {
                        return info
                    }
                }
            }
        }
        return null
    }

    private fun filterDistance(coordinate2d: Coordinate2d, maxDistance: Double): Sequence<Pair<Info, Double>> {
        // load tiles near [coordinate2d]
        loadUnloadTiles(coordinate2d)

        // The sequence is lazy: tiles are loaded when filterDistance is called, but root is
        // traversed only when the result is iterated.
        return sequence<Pair<Info, Double>> {
            // check all info in root
            root?.nodes?.forEach { node ->
                if (node.leafs.isNullOrEmpty()) {
                    return@forEach
                }
                // check all children on tile
                node.leafs?.forEach { leaf ->
                    if (leaf.infos.isNullOrEmpty()) {
                        return@forEach
                    }
                    leaf.infos?.forEach { info ->
                        // check distance
                        val distance = info.distance(coordinate2d)
                        if (distance <= maxDistance) {
                            // store stops
                            yield(Pair(info, distance))
                        }
                    }
                }
            }
        }
    }

    private fun List<Event.StopInfo>.containsStopArea(stopInfo: Event.StopInfo): Boolean {
        // An old stop without an id matches any stop with its parentId; otherwise only the same id
        // matches.
        return any { if (stopInfo.id == null) it.parentId == stopInfo.parentId else it.id == stopInfo.id }
    }

    private fun List<Event.StopInfo>.containsStop(stopInfo: Event.StopInfo): Boolean {
        // Only parentId is compared, so another platform of the same parent counts as contained.
        return any { it.parentId == stopInfo.parentId }
    }

    private fun Info.toEventStopInfo(coordinate2d: Coordinate2d?): Event.StopInfo {
        // isStop maps to isTransferStation, ratingCount to omc, and rating to level truncated by
        // toInt; distance is null when no coordinate is given.
        return Event.StopInfo(id = id, parentId = parentId, name = name, parentName = parentName, coordinate = centerLocation.toWGS84(), isTransferStation = isStop, omc = ratingCount, distance = coordinate2d?.let { distance(it) }, level = rating.toInt(), nets = netEntries.map { Event.StopInfo.Net(name = it.name, zones = it.zones) })
    }
}
