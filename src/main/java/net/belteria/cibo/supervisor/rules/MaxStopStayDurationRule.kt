package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.cibo.supervisor.DateTimeCheck
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

/**
 * Fires a [Rule.Result] when the user stays at one stop longer than the given [durations] (in minutes).
 *
 * When a stop is found, one [DateTimeCheck] per duration is created, sorted from the longest to the shortest
 * duration. The longest duration leads to a check out, the others only warn. Losing the stop drops all checks.
 */
open class MaxStopStayDurationRule(protected val durations: List<Int> = listOf(30, 40, 50, 60)) :
    Rule {

    private var checks = listOf<DateTimeCheck>()

    override fun check(now: DateTime, event: Event?): Rule.Result? {

        // A new StopFound restarts every check, so staying time counts from the latest stop.
        if (event?.action == Event.Action.StopFound) {
            checks = createChecks(now)
        } else if (event?.action == Event.Action.StopLost) {
            checks = emptyList()
        }

        if (checks.isEmpty()) {
            return null
        }

        // At least the last check must be fired before the given DateTime because when a Stop is found all
        // checks will be prepared anew
        if (checks.last().dateTime > now) {
            return null
        }

        var result: Rule.Result? = null

        // the first elapsed check (longest duration) determines the result
        for ((index, check) in checks.withIndex()) {
            // An already fired check is taken to be no longer elapsed, so each duration reports
            // once.
            if (check.isElapsed(now)) {
                result = check.result

                // mark this and all shorter-duration checks as fired
                for (i in index until checks.size) {
                    checks[i].hasFired = true
                }
                break
            }
        }

        return result
    }

    protected open fun createChecks(now: DateTime): List<DateTimeCheck> {

        if (durations.isEmpty()) {
            return emptyList()
        }

        // With the defaults the order is 60, 50, 40, 30 minutes; 60 checks out, 50 is the last
        // warning.
        val durations = this.durations.sortedDescending()
        val totalMin = durations.first()

        return durations.mapIndexed { index, time ->

            val code = when (index) {
                0 -> NotificationCode.MaxStopStayDurationExceeded
                1 -> NotificationCode.MaxStopStayDurationExceededLastWarning
                else -> NotificationCode.MaxStopStayDurationExceededWarning
            }

            val checkOut = if (index == 0) {
                CheckOutRequest.Payload.CheckOutType.BeOutMaxStopStayPeriod
            } else {
                null
            }

            return@mapIndexed DateTimeCheck(
                now + (time * 60),
                Rule.Result(
                    Notification.create(
                        code,
                        index == 0,
                        null,
                        totalMin,
                        time
                    ),
                    checkOut
                )
            )
        }
    }

}
