/*
 * Wraps a TimerImpl, which starts running at construction; cancel stops it.
 */
package net.belteria.common.util.concurrent

class Timer(val name: String? = null,
            delay: Double = 0.0,
            action: () -> Boolean) {

    private val impl = TimerImpl(name, delay, action)

    fun cancel() = impl.cancel()
}
