/*
 * One-shot deadline check that reports true exactly once, on the first call at or after dateTime.
 */
package net.belteria.cibo.supervisor

import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.common.util.DateTime

data class DateTimeCheck(val dateTime: DateTime, val result: Rule.Result, var hasFired: Boolean = false) {
    fun isElapsed(now: DateTime): Boolean {
        if (hasFired) return false
        hasFired = dateTime <= now
        return hasFired
    }
}
