/*
 * Keeps the stop-stay timers of MaxStopStayDurationRule but makes every one a non-forced warning
 * without a check-out type, so even the longest duration only warns.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.supervisor.DateTimeCheck
import net.belteria.common.util.DateTime

class MaxStopStayDurationSuggestionRule(durations: List<Int> = listOf(30, 40, 50, 60)) :
    MaxStopStayDurationRule(durations) {
    override fun createChecks(now: DateTime): List<DateTimeCheck> {
        if (durations.isEmpty()) {
            return emptyList()
        }

        // Sorted longest first, as the base check expects. The default durations give checks at
        // now + 3600, 3000, 2400 and 1800 seconds.
        return durations.sortedDescending().mapIndexed { _, time ->
            return@mapIndexed DateTimeCheck(
                now + (time * 60),
                Rule.Result(
                    Notification.create(
                        NotificationCode.MaxStopStayDurationExceededWarning,
                        false,
                        null,
                        0,
                        time
                    ),
                    null
                )
            )
        }
    }
}
