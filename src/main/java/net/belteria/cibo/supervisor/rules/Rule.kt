/*
 * Contract for supervisor rules: check() maps the time and an optional event to a notification
 * with an optional check-out type and stop, or to null; notification actions return null by
 * default.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

interface Rule {
    data class Result(
        val notification: Notification,
        val checkOutType: CheckOutRequest.Payload.CheckOutType?,
        val checkOutStop: Event.StopInfo? = null
    )

    fun check(now: DateTime, event: Event?): Result?

    fun handleNotificationAction(notificationCode: Int, actionCode: Int): Result? {
        return null
    }
}
