/*
 * Turns readings from a BatteryInfo source into tracking events: start and stop pass straight
 * through to that source, and a BatteryUpdate event is sent only when the reported percentage
 * differs from the last one sent.
 */
package net.belteria.tracking.batteryInfo

import net.belteria.common.util.BatteryInfo
import net.belteria.common.util.Context
import net.belteria.tracking.Event

class Provider(
    context: Context,
    listener: Listener? = null
) : net.belteria.tracking.Provider(listener) {
    override val logTag = "Provider.BatteryInfo"

    /**
     * Starts at -1, so the first reported percentage counts as a change and produces an event.
     */
    private var lastPercentage: Int = -1

    private val batteryInfo = BatteryInfo(context) {
        if(it.percentage != lastPercentage) {
            lastPercentage = it.percentage
            sendEvent(Event(
                action = Event.Action.BatteryUpdate,
                batteryInfo = Event.BatteryInfo(lastPercentage)
            ))
        }
    }

    override fun start() {
        batteryInfo.start()
    }

    override fun stop() {
        batteryInfo.stop()
    }

    override fun resumeProvider(events: List<Event>) {
    }
}
