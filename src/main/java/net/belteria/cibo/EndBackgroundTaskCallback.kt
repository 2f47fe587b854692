/*
 * Ends the background task identified by bg whenever invoked, whether or not a Throwable is
 * passed.
 */
package net.belteria.cibo

import net.belteria.common.util.endBackgroundTask

internal class EndBackgroundTaskCallback(
    private val bg: ULong
) : Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        endBackgroundTask(bg)
    }
}
