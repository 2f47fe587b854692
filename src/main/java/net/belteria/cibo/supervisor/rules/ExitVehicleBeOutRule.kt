/*
 * Detects that the user got off a vehicle at a stop that is not a transfer station and, 30 seconds
 * later, yields the result from result(). check must see every tracking event. Location and stop
 * events only store state. A vehicle update whose list turns empty is what arms the timer, which
 * can then fire on any later check call, even one with a null event.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

open class ExitVehicleBeOutRule : Rule {

    private var currentVehicles = listOf<Event.VehicleInfo>()
    protected var lastStopUpdate: Event? = null
    private var lastLocationUpdate: Event? = null
    /**
     * Set to now + 30 once an exit is detected. It is cleared when it fires, when vehicles are
     * seen again, or when the user moves fast after losing the stop.
     */
    private var exitVehicleThreshold: DateTime? = null

    /** Returns the [Rule.Result] on [ExitVehicleBeOutRule.check]. */
    protected open fun result(): Rule.Result =
        Rule.Result(
            Notification.create(
                NotificationCode.ExitVehicleNoTransitStationBeOut,
                true,
                null
            ),
            CheckOutRequest.Payload.CheckOutType.BeOutExitVehicleNoTransitStation
        )


    override fun check(now: DateTime, event: Event?): Rule.Result? {

        // This runs before the null-event return so the timer can fire on a pure time tick.
        if (this.exitVehicleThreshold?.let { it < now } == true) {
            this.exitVehicleThreshold = null
            return this.result()
        }

        if (event == null) {
            return null
        }

        when (event.action) {

            Event.Action.LocationUpdate -> {
                this.lastLocationUpdate = event
            }

            Event.Action.StopFound -> {
                this.lastStopUpdate = event
            }

            Event.Action.StopLost -> {
                this.lastStopUpdate = event

                if (this.exitVehicleThreshold != null) {
                    val speed = this.lastLocationUpdate?.location?.speed ?: 0.0
                    // 10 / 3.6 ≈ 2.78 is 10 km/h converted per second. Moving faster than that
                    // after leaving the stop drops the pending exit.
                    if (speed > 10 / 3.6) {
                        this.exitVehicleThreshold = null
                    }
                }
            }

            else -> Unit
        }

        val isVehicleUpdate = event.action == Event.Action.VehicleUpdate
        if (!isVehicleUpdate) {
            return null
        }

        val vehicleInfo = event.vehicleInfo
        // A non-empty list means the user is still near vehicles, so any pending exit is disarmed
        // and the list is kept for the next empty update.
        if (!vehicleInfo.isNullOrEmpty()) {
            this.exitVehicleThreshold = null
            this.currentVehicles = vehicleInfo
            return null
        }

        val currentVehicles = this.currentVehicles
        this.currentVehicles = emptyList()

        // Only vehicles seen for more than 120 seconds count. For example, one first seen 150 s
        // before now qualifies, and one seen 90 s before does not.
        val vehiclesInVehicle = currentVehicles.filter {
            now.minus(it.firstSeenAt) > 2 * 60
        }

        if (vehiclesInVehicle.isEmpty()) {
            return null
        }

        val stopUpdate = this.lastStopUpdate
            ?: return null

        val isLastActionStopLost = stopUpdate.action == Event.Action.StopLost

        // A stop lost more than 60 seconds ago no longer ties the exit to that stop.
        if (isLastActionStopLost && now.minus(stopUpdate.datetime) > 1 * 60) {
            return null
        }

        val stopLocation = stopUpdate.stopInfo
            ?.firstOrNull()
            ?: return null

        if (stopLocation.isTransferStation == true) {
            return null
        }

        this.exitVehicleThreshold = now + 30

        return null
    }
}
