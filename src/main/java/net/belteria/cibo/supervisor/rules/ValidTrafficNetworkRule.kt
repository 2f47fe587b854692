/*
 * Forces a check-out when the first stop of a StopFound or CheckIn event lies outside the
 * configured area of validity, and reports the stop of the last event that was inside it as the
 * check-out stop.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

class ValidTrafficNetworkRule(
    private val areaOfValidity: Configuration.AreaOfValidity
) : Rule {

    private var lastStopFound: Event? = null

    override fun check(now: DateTime, event: Event?): Rule.Result? {
        // A null event also returns here, which lets the next line use event without a null check.
        if (event?.action != Event.Action.StopFound && event?.action != Event.Action.CheckIn) return null
        val stop = event.stopInfo?.firstOrNull() ?: return null
        if (areaOfValidity.isAllowed(stop)) {
            lastStopFound = event
            return null
        }
        val notification = Notification.create(
            NotificationCode.LeftValidTrafficNetwork,
            true
        )
        val type = CheckOutRequest.Payload.CheckOutType.BeOutLeftValidTrafficNetwork
        // Null until an allowed stop has been seen.
        val checkOutStop = lastStopFound?.stopInfo?.firstOrNull()
        return Rule.Result(
            notification,
            type,
            checkOutStop
        )
    }
}
