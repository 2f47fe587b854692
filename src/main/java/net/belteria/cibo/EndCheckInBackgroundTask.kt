/*
 * Completion handler that ends the background task with the captured id, whether the cause is null
 * or an error.
 */
package net.belteria.cibo

import net.belteria.common.util.endBackgroundTask

internal class EndCheckInBackgroundTask(private val bg: ULong) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        endBackgroundTask(bg)
    }
}
