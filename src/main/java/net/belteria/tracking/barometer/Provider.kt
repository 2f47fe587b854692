/*
 * Turns barometer readings into AltitudeUpdate events, throttled by elapsed time and by change in
 * height. altimeterUpdate compares each reading with lastSentValue and lastSentDateTime. Only a
 * reading that is sent updates them.
 */
package net.belteria.tracking.barometer

import kotlin.math.abs
import net.belteria.common.util.Barometer
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

class Provider(context: Context, listener: net.belteria.tracking.Provider.Listener? = null) : net.belteria.tracking.Provider(listener) {
    private val barometer = Barometer(context) { data -> altimeterUpdate(data) }

    /**
     * The zero reference means the first reading is sent only if its height differs from 0 by more
     * than 0.15.
     */
    private var lastSentValue: Barometer.Data = Barometer.Data(0.0, 0.0)

    // updates are sent at most every 2 seconds
    private var lastSentDateTime = DateTime()

    override val logTag = "Provider.Barometer"

    override fun start() {
        if (!barometer.isAvailable) {
            logger.debug { "Not available" }
            return
        }

        // start again from height zero
        lastSentValue = Barometer.Data(0.0, 0.0)
        barometer.start()
    }

    override fun stop() {
        barometer.stop()
    }

    private fun altimeterUpdate(data: Barometer.Data) {
        val timeDelta = abs(DateTime() - lastSentDateTime)
        // Because lastSentDateTime starts at construction, readings in the first 2 seconds are
        // dropped.
        if (timeDelta < 2.0) return

        val deltaHeight = abs(data.estimatedHeight - lastSentValue.estimatedHeight)
        // For example, with 10.00 last sent, a reading of 10.10 is dropped and 10.20 is sent.
        if (deltaHeight <= 0.15) return

        lastSentValue = data
        lastSentDateTime = DateTime()

        sendEvent(Event(
            action = Event.Action.AltitudeUpdate,
            altitude = Event.Altitude(
                pressure_kPA = data.pressure_kPa,
                estimatedHeight = data.estimatedHeight
            )
        ))
    }

    override fun resumeProvider(events: List<Event>) {
    }
}
