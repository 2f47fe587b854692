/*
 * Decides that the user has stopped using public transport after losing a stop. It records
 * movement samples from location updates. Once no vehicle is around, at least 60 seconds have
 * passed and the average sample speed is at most 10 km/h, it warns and arms a two-minute forced
 * be-out deadline plus a ten-minute reminder. updateMembers folds each event into state before
 * check evaluates it. Finding a stop clears everything, continuing cancels the deadline, and
 * checking out starts at once.
 */
package net.belteria.cibo.supervisor.rules

import kotlin.math.abs
import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.cibo.supervisor.DateTimeCheck
import net.belteria.cibo.supervisor.DateTimeIntervalCheck
import net.belteria.cibo.util.toStop
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

class LeftStationITRule : Rule {

    companion object {
        /**
         * Samples at or below this speed are ignored. Multiplied by 3.6 it is about 0.97, the
         * roughly 1 km/h named in updateSpeed.
         */
        private const val minMovement = 0.27
        private const val checkOutDelay = 120
        private const val checkOperandDuration = 60 * 10
        private const val minimalDuration = 60.0
    }

    private var currentVehicles = listOf<Event.VehicleInfo>()
    private var stopLostDateTime = DateTime()
    private var stopLost: Stop? = null
    private var reminder: DateTimeIntervalCheck? = null
    private var checkOutDeadline: DateTimeCheck? = null
    private var lastLocationUpdate: Event? = null
    /**
     * True between a StopLost and the next reset. Only then are speed samples collected and can a
     * warning be armed.
     */
    private var recordSpeed = false
    /**
     * accCount and accSpeed are the count and sum of accepted speed samples; their ratio is the
     * average that check compares against 10 km/h.
     */
    private var accCount = 0
    private var accSpeed = 0.0

    /**
     * Built when the deadline is armed, so it carries the stop lost at that moment.
     */
    private fun beOutResult() =
        Rule.Result(
            Notification.create(
                NotificationCode.StoppedUsingPublicTransportBeOut,
                true,
                stopLost
            ),
            CheckOutRequest.Payload.CheckOutType.BeOutStoppedUsingPublicTransport
        )

    private fun warningResult() =
        Rule.Result(
            Notification.create(
                NotificationCode.StoppedUsingPublicTransportWarning,
                false,
                stopLost,
                2,
                0,
                listOf(Notification.Action.continueJourney)
            ),
            null
        )

    /**
     * Stops recording and drops all samples. No new warning can be armed until another StopLost
     * sets recordSpeed again.
     */
    private fun reset() {
        this.recordSpeed = false
        this.accCount = 0
        this.accSpeed = 0.0
    }

    internal fun cancelBeOut() {
        this.checkOutDeadline = null
    }


    private fun updateMembers(now: DateTime, event: Event?) {

        if (event == null) {
            return
        }

        when (event.action){

            Event.Action.LocationUpdate -> {

                event.location?.let {
                    // Called before lastLocationUpdate is replaced, so the distance fallback
                    // compares against the previous update.
                    this.updateSpeed(now,it)
                }

                this.lastLocationUpdate = event
            }

            Event.Action.VehicleUpdate -> {
                val vehicles = event.vehicleInfo ?: emptyList()
                this.currentVehicles = vehicles
            }

            Event.Action.StopFound -> {
                // Someone did somehow found a stop --> all should be fine
                this.cancelBeOut()
                this.reminder = null
                this.reset()
            }

            Event.Action.StopLost -> {
                this.stopLost = event.stopInfo?.firstOrNull()?.toStop()
                this.stopLostDateTime = now
                // record speed.
                this.recordSpeed = true
            }

            else -> Unit
        }
    }

    override fun check(now: DateTime, event: Event?): Rule.Result? {

        updateMembers(now, event)
        // A pending deadline blocks all other evaluation until it fires or is cancelled.
        val checkOutDeadline = this. checkOutDeadline

        // Has the pending check out deadline elapsed?
        if (checkOutDeadline != null &&
            checkOutDeadline.isElapsed(now)
        ) {
            this.checkOutDeadline = null
            return checkOutDeadline.result
        }

        if (checkOutDeadline != null) {
            return null
        }

        val reminder = reminder

        if (reminder == null) {

            // First arming needs recording on, no vehicles in the latest update, at least
            // minimalDuration seconds since the stop was lost and at least one sample.
            if (!this.recordSpeed || this.currentVehicles.isNotEmpty()) {
                return null
            }

            if (now.minus(this.stopLostDateTime) < minimalDuration) {
                return null
            }

            if (accCount == 0) {
                return null
            }

            // The average is converted to km/h. Samples 1.5 and 2.5 give 2.0 × 3.6 = 7.2, which
            // arms. Samples 3 and 4 give 3.5 × 3.6 = 12.6, which resets.
            if (accSpeed / accCount * 3.6 > 10.0) {
                this.reset()
                return null
            }

            // check out has to be startet in 2 min
            this.checkOutDeadline =
                DateTimeCheck(now.plus(checkOutDelay), beOutResult())

            // Send be out reminder every 10 min
            this.reminder =
                DateTimeIntervalCheck(
                    now.plus(checkOperandDuration),
                    checkOperandDuration.toDouble(),
                    warningResult()
                )

            return warningResult()

        } else {

            // Once a reminder exists, the recording and vehicle conditions are no longer checked.
            // Each elapsed reminder re-arms the two-minute deadline.
            if (reminder.isElapsed(now)) {
                this.checkOutDeadline =
                    DateTimeCheck(now.plus(checkOutDelay), beOutResult())

                return reminder.result
            }
        }

        return null
    }

    private fun updateSpeed(now: DateTime, location: Event.Location){

        if (!this.recordSpeed ){
            return
        }

        // A missing accuracy counts as 0. Above 300 the location is taken as too imprecise and
        // recording ends altogether.
        if ((location.accuracy ?: 0) > 300){
            reset()
            return
        }

        // First try to read the speed the mobile device provided
        var deviceSpeed = location.speed
        // A zero or missing device speed falls through to the distance-based estimate.
        if (deviceSpeed != null && deviceSpeed > 0){

            if (deviceSpeed > minMovement){
                // The device reports a movement of roughly 1 km/h or more
                accSpeed += deviceSpeed

                accCount++
            }
            return
        }

        // No speed was provided from the mobile device or the speed is zero, we check if we know a movement
        // Get the las know location.
        val last = this.lastLocationUpdate
        if (last == null){
            return
        }

        // Ok get a coordinate for the current location
        val wgs84 = location.wgs84 ?: return

        // Ok get a coordinat of the last update
        val lastCoo =
            last.location?.wgs84 ?: return

        // Time passed since the last location update
        val timeDiff = abs(now - last.datetime)

        // Calc the distance between the two points.
        val distance = wgs84.distance(lastCoo)

        // Distance over elapsed time between the two updates. For example, 30 apart in 20 gives
        // 1.5, which counts as a sample.
        deviceSpeed = distance / timeDiff

        if (deviceSpeed > minMovement){
            accSpeed += deviceSpeed
            accCount++
        }

        return
    }

    override fun handleNotificationAction(notificationCode: Int, actionCode: Int): Rule.Result? {
        return when (notificationCode) {

            NotificationCode.StoppedUsingPublicTransportBeOut.code,
            NotificationCode.StoppedUsingPublicTransportWarning.code,
            NotificationCode.StoppedUsingPublicTransportSuggestion.code -> {
                when {
                    actionCode == Notification.Action.continueJourney.code -> {
                        // Continuing cancels the deadline and stops recording; the reminder is
                        // kept.
                        this.cancelBeOut()
                        this.reset()
                        null
                    }

                    actionCode == Notification.Action.checkOut.code -> {
                        val stop =
                            this.checkOutDeadline?.result?.notification?.stop

                        this.checkOutDeadline = null

                        Rule.Result(
                            Notification.create(
                                NotificationCode.CheckOutStarted,
                                true,
                                stop
                            ),
                            CheckOutRequest.Payload.CheckOutType.BeOutStoppedUsingPublicTransport
                        )
                    }

                    else -> null
                }
            }

            else -> null
        }
    }
}
