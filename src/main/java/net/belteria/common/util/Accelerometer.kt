/*
 * Wraps AccelerometerImpl behind start, stop and isAvailable, passing the update callback straight
 * through so readings arrive as Data with x, y and z.
 */
package net.belteria.common.util

class Accelerometer(context: Context, update: (Accelerometer.Data) -> Unit) {

    interface Listener {
        fun onUpdate(data: Data)
    }

    data class Data(val x: Double, val y: Double, val z: Double)

    private val impl = AccelerometerImpl(context, update)

    fun start() = impl.start()
    fun stop() = impl.stop()
    val isAvailable: Boolean get() = impl.isAvailable()
}
