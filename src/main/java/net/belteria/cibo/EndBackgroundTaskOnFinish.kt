/*
 * Callback that ends the stored background task whatever cause it receives, including null.
 */
package net.belteria.cibo

import net.belteria.common.util.endBackgroundTask

internal class EndBackgroundTaskOnFinish(
    private val bgTaskId: ULong
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        endBackgroundTask(bgTaskId)
    }


}
