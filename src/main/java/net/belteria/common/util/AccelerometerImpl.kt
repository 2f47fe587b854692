/*
 * Start and stop have no effect, and isAvailable always returns false.
 */
package net.belteria.common.util

class AccelerometerImpl(context: Context, val update: (Accelerometer.Data) -> Unit) {

    fun start() {}

    fun stop() {}

    fun isAvailable(): Boolean = false
}
