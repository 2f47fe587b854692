/*
 * Watches a check-in and raises notifications, mostly through rules built from the configuration.
 * Rules get events from three paths: previous events replayed at construction, live events from
 * onUpdate, and a 60-second timer that checks with no event. A location-permission watcher adds
 * its own result. Every result passes through sendNotification, which picks a stop and honours
 * isRunning.
 */
package net.belteria.cibo.supervisor

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop
import net.belteria.cibo.Ticket
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.cibo.util.currentTime
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.LocationPermissionChangedNotifier
import net.belteria.common.util.Permissions
import net.belteria.common.util.concurrent.Timer
import net.belteria.tracking.Event

class Supervisor(
    private val config: Configuration,
    private val checkInStop: Stop,
    ticket: Ticket,
    context: Context?,
    previousEvents: List<Event>?,
    private val onNewNotification: (Notification, Stop, CheckOutRequest.Payload.CheckOutType?) -> Unit
) {

    private var timer: Timer? = null
    private val logger = Logging.logger("Supervisor")

    /**
     * Gates the timer body, the permission callback and sendNotification. It starts true, so the
     * constructor can already send.
     */
    internal var isRunning = true

    private var now = config.currentTime()
    /**
     * Latest StopFound event that has a stop allowed by the area of validity, used as a fallback
     * stop for notifications.
     */
    private var lastStopFoundUpdate: Event? = null

    private val rules = config.additionalRulesFactory(ticket, config)

    /**
     * A null context is treated as a test run, so there is no timer and no permission watcher.
     */
    private val isUnitTest: Boolean = context == null

    private val locationPermissionChangedNotifier: LocationPermissionChangedNotifier?

    init {
        // resume if previous events were given
        if (null != previousEvents) resume(previousEvents)

        locationPermissionChangedNotifier = if (context != null) LocationPermissionChangedNotifier(context) { locationPermission: Permissions.LocationPermission ->
            logger.debug { "LocationPermission changed to $locationPermission. (isRunning: $isRunning)" }
            if (isRunning) {
                checkLocationPermission(locationPermission)
            }
        } else null

        // Sends the missing-permission notification right away if even when-in-use permission is
        // lacking at construction.
        if (context != null && !Permissions.hasLocationPermission(context, Permissions.LocationPermission.WHEN_IN_USE)) {
            // permission was already denied, send notification
            checkLocationPermission(Permissions.LocationPermission.DENIED)
        }

        createTimer()
    }

    private fun resume(events: List<Event>) {
        events.forEach { event ->
            if (event.action == Event.Action.StopFound && event.stopInfo?.any { config.areaOfValidity.isAllowed(it) } == true) {
                lastStopFoundUpdate = event
            }

            // Replay uses each event's own time rather than now and throws away the results, so
            // past events send nothing.
            rules.forEach { rule ->
                rule.check(event.datetime, event)
            }
        }
    }

    fun onUpdate(event: Event) {
        doChecks(event)
    }

    private fun doChecks(event: Event?) {
        now = config.currentTime()

        if (event?.action == Event.Action.StopFound && event.stopInfo?.any { config.areaOfValidity.isAllowed(it) } == true) {
            lastStopFoundUpdate = event
        }

        val results = rules.mapNotNull { rule -> rule.check(now, event) }

        if (results.isEmpty()) return

        // only the first result is sent
        sendNotification(results.first())
    }

    fun pause() {
        isRunning = false
    }

    /**
     * Unlike pause, this also stops the permission watcher. The timer body does nothing while
     * isRunning is false.
     */
    fun stop() {
        isRunning = false
        locationPermissionChangedNotifier?.stop()
    }

    /**
     * createTimer cancels any earlier timer, so repeated start calls leave a single timer.
     */
    fun start() {
        isRunning = true
        createTimer()
    }

    private fun createTimer() {
        if (isUnitTest) return

        timer?.cancel()
        timer = Timer("CiBo 1 minute check", 60.0) {
            if (isRunning) {
                doChecks(null)
            }
            // The block's result reports isRunning back to the Timer.
            isRunning
        }
    }

    private fun checkLocationPermission(locationPermission: Permissions.LocationPermission): Boolean {
        // Relies on the enum's declaration order: any value ranked at or above WHEN_IN_USE counts
        // as granted.
        if (locationPermission >= Permissions.LocationPermission.WHEN_IN_USE) {
            return true
        }

        sendNotification(Rule.Result(Notification.create(NotificationCode.MissingLocationPermission, true), CheckOutRequest.Payload.CheckOutType.BeOutMissingLocationPermission))
        return false
    }

    private fun sendNotification(result: Rule.Result) {
        if (!isRunning) return

        // Stop choice: the rule's own stop, else the first stop of the last valid StopFound event,
        // else the check-in stop.
        val stopInfo = result.checkOutStop
            ?: lastStopFoundUpdate?.stopInfo?.firstOrNull()
        // try to use parent stop
        val stopToUse = (stopInfo?.let {
            // Swaps in the parent name and id where present. For example, a stop with parentId P
            // is reported under id P.
            stopInfo.copy(
                name = stopInfo.parentName ?: stopInfo.name,
                id = stopInfo.parentId ?: stopInfo.id
            )
        })?.let { Stop.fromEventStopInfo(it)!! }
            ?: checkInStop

        onNewNotification(result.notification, stopToUse, result.checkOutType)
    }

    fun handleNotificationAction(notificationCode: Int, actionCode: Int) {
        val results = rules.mapNotNull { rule -> rule.handleNotificationAction(notificationCode, actionCode) }

        if (results.isNotEmpty()) {
            sendNotification(results.first())
        }
    }

}
