/*
 * Wraps the Accelerometer sensor as a tracking Provider. Each reading becomes an Accelerometer
 * event holding x, y and z in that order. The event goes directly to the listener given to the
 * constructor. If no listener is given, readings are dropped.
 */
package net.belteria.tracking.accelerometer

import net.belteria.common.util.Accelerometer
import net.belteria.common.util.Context
import net.belteria.tracking.Event

class Provider(context: Context, listener: net.belteria.tracking.Provider.Listener? = null) : net.belteria.tracking.Provider(listener) {
    private val accelerometer = Accelerometer(context) { accelerometer ->
        listener?.onProviderUpdate(this, Event(
            action = Event.Action.Accelerometer,
            accelerometer = Event.Accelerometer(listOf(
                accelerometer.x,
                accelerometer.y,
                accelerometer.z
            ))))
    }

    override val logTag = "Provider.Accelerometer"

    override fun start() {
        accelerometer.start()
    }

    override fun stop() {
        accelerometer.stop()
    }

    override fun resumeProvider(events: List<Event>) {
    }
}
