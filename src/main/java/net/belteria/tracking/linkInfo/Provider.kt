/*
 * Turns system location updates into route events: each new position is converted to MRCV, tiles
 * are loaded or unloaded around it, and it is tested against the loaded link areas. A RouteUpdate
 * with true or false is sent only when that result changes.
 */
package net.belteria.tracking.linkInfo

import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context
import net.belteria.common.util.SystemLocation
import net.belteria.common.util.SystemLocationProvider
import net.belteria.tracking.Event
import net.belteria.tracking.TileProvider

class Provider(
    listeners: List<net.belteria.tracking.Provider.Listener> = emptyList(),
    context: Context
) : TileProvider<Info>(listeners, net.belteria.tracking.linkInfo.Parser("LINK_AREA.bin", context)),
    SystemLocationProvider.Listener {

    override val logTag = "Provider.LinkInfo"
    /**
     * Placeholder at 0,0 with accuracy -1.0, restored by stop, that the first update after start
     * is compared against.
     */
    private var lastLocation = SystemLocation(Coordinate(0.0, 0.0), -1.0)
    private val locationController = SystemLocationProvider(listOf(this), context)

    override fun start() {
        locationController.start()
    }

    override fun stop() {
        locationController.stop()
        lastLocation = SystemLocation(Coordinate(0.0, 0.0), -1.0)
    }

    override fun onUpdate(location: SystemLocation) {
        val wgs84 = location.wgs84
        if (wgs84 == lastLocation.wgs84) {
            // do not process same location twice
            return
        }
        lastLocation = location
        val mrcv = wgs84.toMRCV()

        // Load or unload tiles depending on the current location
        loadUnloadTiles(mrcv)
        // Runs after loadUnloadTiles so the search covers the tiles kept for this position.
        val newOnTrackValue = onTrack(mrcv)
        // While event holds no routeInfo, any result is sent; after that, true followed by true is
        // dropped while a change from true to false is sent.
        if (event.routeInfo != null && event.routeInfo == newOnTrackValue) {
            // do not send the same value twice
            return
        }
        event = Event(action = Event.Action.RouteUpdate, routeInfo = newOnTrackValue)
        sendEvent(event)
    }

    private var event = Event()

    private fun onTrack(coord: Coordinate2d): Boolean {
        // Any null level of the tree counts as empty, and the first info containing the coordinate
        // ends the search with true.
        root?.nodes?.forEach { node ->
            node.leafs?.forEach { leaf ->
                leaf.infos?.forEach { info ->
                    val contained = info.contains(coord)
                    if (contained) {
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun resumeProvider(events: List<Event>) {
        // no implementation
    }
}
