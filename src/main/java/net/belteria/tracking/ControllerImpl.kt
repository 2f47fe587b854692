/*
 * Coordinates the five tracking providers and relays their events to registered listeners. On
 * construction it subscribes itself to every provider. start, resumeTracking, stop and pause set
 * isRunning, start or stop all providers together and announce the change as an event. Provider
 * updates arrive through onProviderUpdate and, like lifecycle events, pass through sendEvent.
 * sendEvent stamps the current time and dispatches under the object's lock, the same lock that
 * guards listener registration. Stop lookups and per-provider enabling are forwarded straight to
 * the matching provider.
 */
package net.belteria.tracking

import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.UUID

internal class ControllerImpl(
    private val locationProvider: FusedLocationProvider,
    private val stopInfoProvider: net.belteria.tracking.stopInfo.Provider,
    private val linkInfoProvider: net.belteria.tracking.linkInfo.Provider,
    private val ivantoProvider: net.belteria.tracking.vehicleInfo.ivanto.Provider,
    private val barometricProvider: net.belteria.tracking.barometer.Provider,
    override val context: Context
) : Controller, net.belteria.tracking.Provider.Listener {


    /**
     * Fixed order in which providers are resumed, started and stopped.
     */
    private val providers: List<net.belteria.tracking.Provider> = listOf(
        locationProvider,
        stopInfoProvider,
        linkInfoProvider,
        ivantoProvider,
        barometricProvider
    )

    init {
        providers.forEach { it.addListener(this) }
    }

    private val logger = net.belteria.common.logger.Logging.logger("Tracking")

    //region: Controller
    override var isRunning: Boolean = false
        private set

    private val listeners: ArrayList<Controller.Listener> = ArrayList()

    override fun addListener(listener: Controller.Listener) {
        synchronized(this) {
            // Duplicate registrations are ignored, so a listener receives each event once.
            if (false == listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    override fun removeListener(listener: Controller.Listener) {
        synchronized(this) {
            listeners.remove(listener)
        }
    }

    override fun start() {
        val initEvent = Event(action = Event.Action.Start, id = UUID.random())
        start(initEvent)
    }

    override fun start(event: Event) {
        // isRunning is set before providers start, so updates they emit right away are not dropped
        // by onProviderUpdate.
        isRunning = true
        sendEvent(event)
        providers.forEach { it.start() }
    }

    override fun resumeTracking(previousEvents: List<Event>) {
        logger.debug { "Resume Tracking with events:\n${previousEvents}" }
        // Every provider receives the earlier events before it is started again.
        setUpProvidersWithPreviousEvents(previousEvents)
        isRunning = true
        val event = Event(action = Event.Action.Resume)
        sendEvent(event)
        providers.forEach { it.start() }
    }

    private fun setUpProvidersWithPreviousEvents(previousEvents: List<Event>) {
        providers.forEach { provider ->
            provider.resumeProvider(previousEvents)
        }
    }

    override fun stop() {
        val event = Event()
        stop(event)
    }

    override fun stop(event: Event) {
        logger.debug { "Stopping Controller" }
        // Providers are stopped before the Stop event goes out; the caller's event keeps its other
        // fields and only its action is replaced.
        providers.forEach { it.stop() }
        sendEvent(event.copy(action = Event.Action.Stop))
        isRunning = false
    }

    override fun pause() {
        logger.debug { "Pausing Controller" }
        // Same sequence as stop but with a fresh event, so listeners see the same Stop action for
        // a pause.
        providers.forEach { it.stop() }
        sendEvent(Event(action = Event.Action.Stop))
        isRunning = false
    }

    //endregion

    //region: Provider.Listener
    override fun onProviderUpdate(
        provider: net.belteria.tracking.Provider,
        event: Event
    ) {
        // Drops updates while stopped or paused, including those from a provider switched on
        // through setProviderStatus.
        if (false == isRunning) {
            return
        }

        if (event.action == Event.Action.LocationUnknown) {
            return // don't pass unknown location
        }

        sendEvent(event)
    }
    //endregion

    private fun sendEvent(event: Event) {
        // Every outgoing event is stamped with the moment it is dispatched, replacing any datetime
        // it carried.
        val updatedEvent = event.copy(datetime = DateTime())
        // Listeners run while the lock is held, so addListener and removeListener wait until
        // dispatch finishes.
        synchronized(this) {
            listeners.forEach { it.onUpdate(updatedEvent) }
        }
    }

    override fun getNearbyStops(
        mrcv: Coordinate2d,
        num: Int,
        maxDistance: Double
    ): List<Event.StopInfo> {
        // Each result's distance is measured from the query point mrcv, and the stop's center
        // location is converted to WGS84.
        return stopInfoProvider.getNearbyStops(mrcv, num, maxDistance).map {
            Event.StopInfo(
                it.id,
                it.parentId,
                it.name,
                it.parentName,
                it.distance(mrcv),
                it.rating.toInt(),
                it.ratingCount,
                it.netEntries.map { net -> Event.StopInfo.Net(net.name, net.zones) },
                it.centerLocation.toWGS84(),
                it.isStop
            )
        }
    }

    override fun getNearbyStops(
        wgs84: Coordinate,
        num: Int,
        maxDistance: Double
    ): List<Event.StopInfo> {
        // Converts the WGS84 point to MRCV and reuses the MRCV lookup, so both overloads return
        // the same results.
        return getNearbyStops(wgs84.toMRCV(), num, maxDistance)
    }

    override fun setProviderStatus(type: Controller.Provider, enabled: Boolean) {
        val internalProvider = when (type) {
            Controller.Provider.Location -> locationProvider
            Controller.Provider.StopInfo -> stopInfoProvider
            Controller.Provider.RouteInfo -> linkInfoProvider
            Controller.Provider.VehicleInfo -> ivantoProvider
            Controller.Provider.AltitudeInfo -> barometricProvider
        }
        // Only the chosen provider changes and isRunning is left as it is, so a provider started
        // here while the controller is stopped still has its events dropped.
        if (enabled) {
            internalProvider.start()
        } else {
            internalProvider.stop()
        }
    }

    companion object

}
