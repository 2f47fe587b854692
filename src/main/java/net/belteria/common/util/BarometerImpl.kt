/*
 * Passes readings from the device's default pressure sensor to the update callback as
 * Barometer.Data, whose one-argument constructor also fills in the estimated height. Start and
 * stop register and unregister one shared listener, and both do nothing when the device has no
 * pressure sensor.
 */
package net.belteria.common.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class BarometerImpl(
    context: Context,
    update: (Barometer.Data) -> Unit) {

    private val sensorManager = context.ctx.getSystemService(android.content.Context.SENSOR_SERVICE) as SensorManager
    private val pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            event ?: return
            val mBar = event.values[0]
            // The sensor reports hectopascals (millibars), so dividing by 10 gives kPa; for
            // example, 1013.25 becomes 101.325.
            val kPa = mBar.toDouble() / 10
            update(Barometer.Data(kPa))
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    fun start() {
        pressureSensor?.let {
            sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun stop() {
        pressureSensor?.let {
            sensorManager.unregisterListener(listener, it)
        }
    }

    fun isAvailable(): Boolean {
        return pressureSensor != null
    }
}
