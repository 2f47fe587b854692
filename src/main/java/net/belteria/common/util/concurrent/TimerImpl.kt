package net.belteria.common.util.concurrent

import kotlin.concurrent.schedule

// delay is given in seconds and used as the repeat period; the timer stops once action returns false
class TimerImpl(name: String? = null, delay: Double = 0.0, action: () -> Boolean) {

    /**
     * The delay is in seconds, so 0.5 gives a 500 ms period. The first run has no delay.
     */
    private val timer = name?.let { java.util.Timer(it, false) } ?: java.util.Timer(false)

    init {
        timer.schedule(0L, (1000 * delay).toLong()) {
            if (!action()) {
                // Stops further runs of this task.
                cancel()
                timer.cancel()
            }
        }
    }

    fun cancel() = timer.cancel()
}
