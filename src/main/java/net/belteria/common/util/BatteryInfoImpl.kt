/*
 * Reports the battery percentage once a minute on a Timer thread by re-reading the sticky
 * battery-changed broadcast. The rounded level-to-scale ratio goes to the callback.
 */
package net.belteria.common.util

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt

class BatteryInfoImpl(
    private val context: Context,
    private val callback: (BatteryInfo.Update) -> Unit
) {
    var timer: Timer? = null
    var batteryStatus: Intent? = null

    fun start() {
        // A second start while running is ignored, so only one timer exists at a time; stop clears
        // it so that start can run again.
        if (timer != null) {
            return
        }

        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // A null receiver returns the sticky battery intent as a one-off snapshot; each tick
        // queries it again so the current level is reported.
        batteryStatus = context.ctx.registerReceiver(null, ifilter)
        // Passing false makes the timer thread non-daemon, so it keeps running until stop cancels
        // it.
        timer = Timer("Battery check", false).apply {
            schedule(object : TimerTask() {

                override fun run() {
                    batteryStatus = context.ctx.registerReceiver(null, ifilter)
                    val status = batteryStatus
                    if (status != null) {
                        val level: Int = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                        val scale: Int = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                        // A level of 45 on a scale of 50 gives 4500 / 50.0 = 90.
                        val pct: Int = (level * 100 / scale.toFloat()).roundToInt()
                        callback(BatteryInfo.Update(pct))
                    }
                }
            }, 0, 1000 * 60)
        }


    }

    fun stop() {
        timer?.cancel()
        timer = null
        batteryStatus = null
    }

}
