/*
 * Turns a validity window into a list of time-based checks: a forced check-out at validTo,
 * followed by warnings a given number of minutes before it. check() reports at most one result per
 * call, picking the latest threshold already passed, and marks that threshold and every earlier
 * one as fired. A Resume event re-arms them all.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.cibo.supervisor.DateTimeCheck
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

class MaxTravelTimeRule(
    validFrom: DateTime,
    validTo: DateTime,
    maxTravelTimeWarnings: List<Int> = listOf(10, 20, 30)
) : Rule {

    private val checks: List<DateTimeCheck>

    init {
        // Window length in minutes, using the same factor of 60 that turns warning minutes into
        // offsets below; e.g. a 90-minute window gives 90.
        val maxTravelTime = ((validTo - validFrom) / 60).toInt()

        checks = listOf(
            DateTimeCheck(
                validTo,
                Rule.Result(
                    Notification.create(
                        code = NotificationCode.MaxTravelTimeExceeded,
                        isForcedCheckOut = true,
                        maxDuration = maxTravelTime
                    ),
                    CheckOutRequest.Payload.CheckOutType.BeOutMaxTravelTime
                )
            )
        ) + maxTravelTimeWarnings.sorted().mapIndexed { index, minutes ->
            val code = when (index) {
                0 -> NotificationCode.MaxTravelTimeExceededLastWarning
                else -> NotificationCode.MaxTravelTimeExceededWarning
            }
            DateTimeCheck(
                validTo - minutes * 60,
                Rule.Result(
                    Notification.create(
                        code = code,
                        isForcedCheckOut = false,
                        maxDuration = maxTravelTime,
                        currentDuration = maxTravelTime - minutes
                    ),
                    null
                )
            )
        }
    }


    override fun check(now: DateTime, event: Event?): Rule.Result? {
        // checks.last() is the earliest threshold (the deadline itself when there are no
        // warnings), so nothing fires before it.
        if (now < checks.last().dateTime) return null

        return when (event?.action) {
            Event.Action.Resume -> {
                // re-arm all checks so they can fire again
                checks.forEach { check -> check.hasFired = false }
                null
            }
            else -> {
                var result: Rule.Result? = null
                for (i in checks.indices) {
                    if (checks[i].isElapsed(now)) {
                        result = checks[i].result
                        for (j in i until checks.size) {
                            checks[j].hasFired = true
                        }
                        break
                    }
                }
                result
            }
        }
    }
}
