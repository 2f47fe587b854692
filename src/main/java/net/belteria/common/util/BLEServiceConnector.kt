/*
 * Writes one byte array to a GATT characteristic on a BLE device picked by its address. writeValue
 * stores the target and value, arms a 5-second timeout and starts a scan filtered by service UUID.
 * The scan callback connects to the first matching device, and the GATT callback then discovers
 * services, finds the characteristic and writes to it. Success and every failure path run
 * tearDown, which stops the timer, the scan and the connection, and then report the result through
 * callback on the main scope.
 */
package net.belteria.common.util

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.ParcelUuid
import androidx.annotation.RequiresApi
import java.util.Timer
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import net.belteria.common.logger.Logging

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BLEServiceConnector(private val context: Context, private val callback: (Boolean, BLEServiceConnector) -> Unit) {

    private val logger = Logging.logger("BLEServiceConnector")
    private val scope = MainScope()
    /**
     * Resolved on first use from the system Bluetooth service; mode NONE does no locking, so first
     * access should come from one thread.
     */
    private val bluetoothAdapter: BluetoothAdapter by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager =
            context.ctx.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    private var deviceUUID: String? = null
    internal var serviceUUID: UUID? = null
    internal var characteristicUUID: UUID? = null
    private var value: ByteArray? = null

    private var scanSettings: ScanSettings =
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
    private var filters: MutableList<ScanFilter> = mutableListOf()

    private var gatt: BluetoothGatt? = null
    private var connectedDevice: BluetoothDevice? = null

    private var isScaning: Boolean = false
    /**
     * Set on the first matching result so that later results for the same address do not open a
     * second connection.
     */
    private var isDeviceFound: Boolean? = false
    private var timer: Timer? = null


    @RequiresApi(21)
    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            logger.trace { "onScanResult() callbackType: ${callbackType}, result: $result" }

            // The device address is compared as a plain string with deviceUUID, so the value
            // passed to writeValue must be in address form.
            if (result != null && result.device.address == deviceUUID && isDeviceFound == false) {
                scanLeDevice(false)
                isDeviceFound = true
                connectedDevice = result.device
                // With autoConnect true, the connection completes whenever the device is
                // reachable; the handle is kept so tearDown can close it.
                gatt = result.device.connectGatt(context.ctx, true, gattCallback)
            }

        }
    }

    @Suppress("DEPRECATION")
    private val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            logger.trace { "onConnectionStateChange() gatt: $gatt, status: $status, newState: $newState" }

            if (gatt == null) {
                onFail { "gatt is null" }
                return
            }


            // Only STATE_CONNECTED starts discovery; other states do nothing here, so a dropped
            // link is reported by the timeout.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                val discovered = gatt.discoverServices()
                if (discovered == false) {
                    onFail { "Could not start `discoverServices()`" }
                }
            }

        }

        /*
         * Services have been discovered
         */
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            logger.trace { "onServicesDiscovered: status = $status" }

            // The result is null when gatt, the service or the characteristic is missing, and each
            // of these cases goes to onFail.
            val characteristic =
                gatt?.getService(serviceUUID)?.getCharacteristic(characteristicUUID)

            if (characteristic == null) {
                onFail { "Did not find characteristic: $characteristicUUID on service $serviceUUID" }
                return
            }

            logger.trace { "writing to characteristic..." }
            // Characteristic was found, write to it
            characteristic.value = value
            val result = gatt!!.writeCharacteristic(characteristic)
            gatt!!.setCharacteristicNotification(characteristic, false)

            // False means the write never started, so no onCharacteristicWrite will follow to
            // finish the operation.
            if (!result) {
                onFail { "Initializing writeCharacteristic failed" }
            }

        }


        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            chracteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            logger.trace { "onCharacteristicWrite(): status = $status" }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onFail { "Could not write value to peripheral. StatusCode: $status" }
                return
            }

            onSuccess()
        }
    }

    fun writeValue(
        deviceUUID: String,
        serviceUUID: String,
        characteristicUUID: String,
        value: ByteArray
    ) {
        logger.trace { "writeValue(deviceUUID: $deviceUUID, serviceUUID: $serviceUUID, characteristicUUID: $characteristicUUID, value: $value)" }
        // Starts with a 5000 ms delay and calls cancel() on its first run, so it fires at most
        // once, about 5 s after the call, unless tearDown cancels it first. It runs on its own
        // thread, so the failure is posted to the main scope.
        timer = kotlin.concurrent.timer("UpdatingBeacons", false, 5000, 5000) {
            cancel()
            scope.launch {
                onFail { "Ran into timeout." }
            }
        }
        this.deviceUUID = deviceUUID
        this.serviceUUID = UUID.fromString(serviceUUID)
        this.characteristicUUID = UUID.fromString(characteristicUUID)
        this.value = value

        val builder = ScanFilter.Builder()
        // Each call adds one more filter to the list, so later scans match any service UUID passed
        // so far.
        val filter = builder.setServiceUuid(ParcelUuid(UUID.fromString(serviceUUID))).build()

        //here we prefilter by adding a filter to our filter list
        filters.add(filter)

        scanLeDevice(true)
    }

    /**
     * Every step checks for null or is a stop call, so tearDown can run again after an earlier
     * teardown.
     */
    private fun tearDown() {
        logger.trace { "tearDown()" }

        timer?.cancel()
        timer = null

        scanLeDevice(false)
        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    internal fun onFail(msg: () -> Any?) {
        logger.trace { "onFail()" }

        logger.error(msg)
        tearDown()
        // Posting to MainScope makes the callback run on the main thread, whichever Bluetooth or
        // timer thread reported the failure.
        scope.launch {
            callback(false, this@BLEServiceConnector)
        }
    }

    private fun onSuccess() {
        logger.trace { "onSuccess()" }
        tearDown()
        scope.launch {
            callback(true, this@BLEServiceConnector)
        }
    }

    private fun scanLeDevice(enable: Boolean) {
        logger.trace { "scanLeDevice() enable = $enable" }
        if (enable) {
            isScaning = true
            // bluetoothLeScanner is null when Bluetooth is off; then no scan starts and only the
            // timeout ends the operation.
            bluetoothAdapter.bluetoothLeScanner?.startScan(filters, scanSettings, leScanCallback)
        } else {
            isScaning = false
            bluetoothAdapter.bluetoothLeScanner?.stopScan(leScanCallback)
        }
    }
}
