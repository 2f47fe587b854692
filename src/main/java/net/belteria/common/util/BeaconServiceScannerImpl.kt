/*
 * A balanced-mode BLE scan filtered to the given service uuids collects results in a map keyed by
 * device address. A timer thread swaps that map out every scanIntervalInSeconds and posts the
 * snapshot to update on the main dispatcher. start must precede stop; stop ends the scan, cancels
 * the timer and drops unreported results. The map is shared by the scan callback and the timer
 * thread and is guarded by synchronizing on it.
 */
package net.belteria.common.util

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.ParcelUuid
import java.util.Timer
import kotlin.concurrent.timer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.belteria.common.util.concurrent.mainDispatcher

/**
 * Scans for BLE devices that advertise one of the service uuids and reports, every
 * scanIntervalInSeconds, the devices seen in that window: uuid is the device address, and the
 * advertisement data holds the manufacturer data (company id first, little-endian) and the
 * advertised service uuids.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class BeaconServiceScannerImpl(
    val uuids: List<String>,
    val context: Context,
    val scanIntervalInSeconds: Int,
    val update: (Set<BeaconService>) -> Unit
) {

    private val services: MutableMap<String, BeaconService> = mutableMapOf()
    private var timer: Timer? = null
    private var isScanning: Boolean = false
    /**
     * Resolved on first use by start or stop. LazyThreadSafetyMode.NONE adds no locking.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager = context.ctx.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager?
        bluetoothManager?.adapter
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            result ?: return
            val record = result.scanRecord
            // Only the first manufacturer entry is kept. Its 16-bit company id is written low byte
            // first: id 0x0123 gives bytes 0x23, 0x01, then the payload.
            val manufacturerData = record?.manufacturerSpecificData?.takeIf { it.size() > 0 }?.let {
                val id = it.keyAt(0)
                byteArrayOf((id and 0xFF).toByte(), (id shr 8 and 0xFF).toByte()) + it.valueAt(0)
            }
            // Service uuids are upper-cased. A device without a name gets an empty string.
            val service = BeaconService(
                uuid = result.device.address,
                name = record?.deviceName ?: "",
                advertisementData = BeaconService.AdvertisementData(
                    manufacturerData,
                    record?.serviceUuids?.map { it.toString().uppercase() } ?: listOf()
                )
            ).apply { rssi = result.rssi }
            // The latest advertisement of a device within the window wins.
            synchronized(services) { services[service.uuid] = service }
        }
    }

    /**
     * Throws when the device has no Bluetooth adapter.
     */
    fun start() {
        val adapter = bluetoothAdapter ?: throw UnsupportedOperationException("No bluetooth adapter found")
        // One filter per uuid, and a match on any of them reports the device. A malformed uuid
        // string makes ParcelUuid.fromString throw before anything starts.
        val filters = uuids.map { ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(it)).build() }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
        isScanning = true
        // When the adapter has no LE scanner, for example with Bluetooth off, no scan starts, but
        // the timer below still runs and reports empty sets.
        adapter.bluetoothLeScanner?.startScan(filters, settings, scanCallback)
        // Seconds to milliseconds: 5 gives 5000. The first report comes one full period after
        // start. java.util.Timer rejects a period that is not positive.
        val period = scanIntervalInSeconds * 1000L
        timer = timer(name = "UpdatingBeaconServices", initialDelay = period, period = period) {
            // A tick that runs after stop cancels its own timer instead of reporting.
            if (!isScanning) {
                cancel()
            } else {
                // Copying and clearing under one lock makes each report hold only devices seen
                // since the previous report.
                val found = synchronized(services) { services.values.toSet().also { services.clear() } }
                GlobalScope.launch(mainDispatcher) {
                    update(found)
                }
            }
        }
    }

    fun stop() {
        // Without an adapter, start could not have run, so stop returns.
        val adapter = bluetoothAdapter ?: return
        isScanning = false
        timer?.cancel()
        timer = null
        adapter.bluetoothLeScanner?.stopScan(scanCallback)
        synchronized(services) { services.clear() }
    }
}
