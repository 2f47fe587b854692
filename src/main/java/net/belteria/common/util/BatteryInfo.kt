/*
 * Wraps BatteryInfoImpl and forwards each Update, which carries the battery percentage, to the
 * callback.
 */
package net.belteria.common.util

class BatteryInfo(context: Context, private val callback: (Update) -> Unit) {

    class Update(val percentage: Int)

    private val actualImpl = BatteryInfoImpl(context, { callback(it) })

    fun start() = actualImpl.start()
    fun stop() = actualImpl.stop()
}
