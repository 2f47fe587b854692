/*
 * Repeating check that, once dateTime is reached, returns true at most once per interval seconds.
 */
package net.belteria.cibo.supervisor

import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.common.util.DateTime

data class DateTimeIntervalCheck(val dateTime: DateTime, val interval: Double, val result: Rule.Result, private var lastFired: Double = 0.0){
    fun isElapsed(now: DateTime): Boolean {
        if (dateTime > now) return false

        // The comparison is strict, and lastFired starts at 0.0, so the first call that is due
        // fires.
        return if((now.secondsSince1970 - lastFired) > interval){
            lastFired = now.secondsSince1970
            true
        } else false
    }
}
