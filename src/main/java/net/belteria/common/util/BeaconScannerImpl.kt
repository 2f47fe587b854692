/*
 * Scans Bluetooth LE advertisements, keeps iBeacon-format records whose UUID is in uuids, and
 * delivers the collected beacons in batches. The scan callback parses each record into a Beacon
 * and adds it to beaconList under a lock. A timer created by start() drains that list every
 * scanIntervalInSeconds and posts the snapshot to update on the main dispatcher. stop() halts the
 * scan, cancels the timer and clears the list.
 */
package net.belteria.common.util

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import java.util.Timer
import kotlin.concurrent.timer
import kotlin.math.max
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.belteria.common.util.concurrent.mainDispatcher

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class BeaconScannerImpl(val uuids: HashSet<String>, val context: Context, val update: (List<Beacon>) -> Unit, val scanIntervalInSeconds: Int) {

    private var handler: Handler = Handler()
    private var mScanning: Boolean = false
    private val beaconList: MutableList<Beacon> = mutableListOf()
    private var timer: Timer? = null
    /**
     * Resolved once, on first access; null when the Bluetooth service or its adapter is missing,
     * which start() rejects with an exception and stop() treats as nothing to do.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager = context.ctx.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager?
        bluetoothManager?.adapter
    }
    private var isTimerStopped: Boolean = false
    private var isScaning: Boolean = false

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private val leScanCallback: ScanCallback =
            object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult?) {

                    result?.scanRecord?.bytes?.apply {
                        if (this.size < 30) {
                            return // Too short to hold an iBeacon scanRecord
                        }
                        var iBeaconFormat: Boolean = false
                        for (i in 2..5) {
                            if ((this[i + 2].toInt() and 0xFF) == 0x02 && //Identifies an iBeacon
                                    (this[i + 3].toInt() and 0xFF) == 0x15) { //Identifies correct data length
                                iBeaconFormat = true
                                break
                            }
                        }

                        if (this.size < 30 || !iBeaconFormat) {
                            return // Include only iBeacon scanRecord
                        }
                        // Builds the UUID from bytes 9 to 24 as two lowercase hex digits per byte,
                        // with a dash after bytes 12, 14, 16 and 18; e.g. byte 0x0A gives
                        // high-nibble hex "0" and low "a", so "0a".
                        var uuid: String = ""
                        for (i in 9..24) {
                            val code = Integer.toHexString(this[i].toInt() and 0xF0)
                            uuid += code.substring(0, 1) + Integer.toHexString(this[i].toInt() and 0xF)
                            if (i == 12 || i == 14 || i == 16 || i == 18) uuid += "-"
                        }
                        // The UUID is uppercased before the lookup, so entries in uuids match only
                        // when written in uppercase.
                        if (!uuids.contains(uuid.uppercase())) return
                        // Big-endian 16-bit value: bytes 0x01, 0x02 give 1*256+2 = 258.
                        val major = (this[25].toInt() and 0xFF) * 256 + (this[26].toInt() and 0xFF) // 2^8 => 256
                        val minorHigh = (this[27].toInt() and 0xFF) * 256
                        val minorLow = this[28].toInt() and 0xFF

                        // Natural log of byte 29 minus the RSSI, floored at 1: byte -59 and RSSI
                        // -70 give ln 11 ≈ 2.40, while a difference of 1 or less gives ln 1 = 0,
                        // which becomes 1.0 below.
                        var distance = Math.log(max(1, this[29] - result.rssi).toDouble())
                        if (distance <= 0.0) distance = 1.0
                        val beacon = Beacon(uuid.uppercase(), major, minorHigh + minorLow, distance)

                        synchronized(beaconList) {
                            // Duplicates within one interval are dropped according to Beacon's
                            // equality.
                            if (!beaconList.contains(beacon)) {
                                beaconList.add(beacon)
                            }
                        }
                    }
                }
            }

    private fun scanLeDevice(enable: Boolean) {
        bluetoothAdapter?.let {
            if (enable) {
                isScaning = true
                it.bluetoothLeScanner?.startScan(leScanCallback)
            } else {
                isScaning = false
                it.bluetoothLeScanner?.stopScan(leScanCallback)
            }
        }
    }


    fun start() {
        if (bluetoothAdapter == null) {
            throw UnsupportedOperationException("No bluetooth adapter found")
        }
        scanLeDevice(true)
        // The first delivery comes one full interval after start, then every interval, on the
        // timer's own thread.
        timer = timer(name = "UpdatingBeacons", initialDelay = scanIntervalInSeconds * 1000.toLong(), period = scanIntervalInSeconds * 1000.toLong()) {
            // Once scanning is switched off, the timer cancels itself on its next tick instead of
            // sending.
            if(!isScaning){
                cancel()
            }else{
                // Copy and clear under the same lock as the scan callback, so no beacon added
                // between the two steps is lost.
                val beaconListToSend = synchronized(beaconList) {
                    beaconList.toList().also { beaconList.clear() }
                }
                GlobalScope.launch(mainDispatcher) {
                    update(beaconListToSend)
                }
            }
        }
    }

    fun stop() {
        if (bluetoothAdapter == null) return
        scanLeDevice(false)
        timer?.cancel()
        timer = null
        synchronized(beaconList) {
            beaconList.clear()
        }
    }

    fun isAvailable(): Boolean {
        return bluetoothAdapter?.isEnabled ?: false
    }

}
