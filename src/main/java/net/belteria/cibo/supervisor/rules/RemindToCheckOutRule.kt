/*
 * Reminds the traveller to check out once 30 minutes have passed since construction or the latest
 * StopFound event, unless the last route update reported route info. Events are applied before the
 * timer is tested, so a StopFound restarts the countdown in the same call. Choosing check-out on
 * the reminder yields a forced CheckOutStarted notification carrying the stop remembered from the
 * latest Start or StopFound event.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop
import net.belteria.cibo.supervisor.DateTimeIntervalCheck
import net.belteria.cibo.util.toStop
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

class RemindToCheckOutRule(now: DateTime) : Rule {

    private var lastStop: Stop? = null
    private var routeInfo: Boolean = false
    private var check: DateTimeIntervalCheck = createCheck(now)

    override fun check(now: DateTime, event: Event?): Rule.Result? {
        when (event?.action) {
            Event.Action.Start -> {
                lastStop = event.stopInfo?.firstOrNull()?.toStop()
            }
            // A RouteUpdate without route info clears the flag, so reminders resume.
            Event.Action.RouteUpdate -> this.routeInfo = event.routeInfo ?: false
            Event.Action.StopFound -> {
                lastStop = event.stopInfo?.firstOrNull()?.toStop()
                check = createCheck(now)
            }
            else -> Unit
        }
        return if (this.routeInfo) {
            null
        } else {
            if (check.isElapsed(now)) {
                check.result
            } else {
                null
            }
        }
    }

    private fun createCheck(now: DateTime): DateTimeIntervalCheck {
        // The first reminder falls 30 minutes after now; the interval and result are passed to
        // DateTimeIntervalCheck unchanged.
        val nextCheckTime = now + 30 * 60
        val notification = Notification.create(
            NotificationCode.RemindToCheckOut,
            false,
            actions = listOf(
                Notification.Action.continueJourney,
                Notification.Action.checkOut
            )
        )
        return DateTimeIntervalCheck(
            nextCheckTime,
            600.0,
            Rule.Result(notification, null)
        )
    }

    override fun handleNotificationAction(notificationCode: Int, actionCode: Int): Rule.Result? {
        if (notificationCode == NotificationCode.RemindToCheckOut.code) {
            if (actionCode == Notification.Action.continueJourney.code) {
                return null
            }
            // The result has no check-out type, and the stop is null if no Start or StopFound
            // event has named one.
            if (actionCode == Notification.Action.checkOut.code) {
                return Rule.Result(
                    Notification.create(NotificationCode.CheckOutStarted, true, lastStop),
                    null
                )
            }
        }
        return null
    }
}
