package net.belteria.tracking

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.time.Duration
import java.nio.ByteOrder
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * Feeds the device input through Robolectric's shadows: GPS fixes, the pressure sensor and BLE
 * adverts.
 */
internal object Devices {
    /**
     * Read on every access, because Robolectric builds a fresh application for each test and a
     * cached one would belong to an earlier test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sensorManager get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    /** Location permission, a pressure sensor and Bluetooth switched on. */
    fun setUp(): Sensor {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(adapter).setEnabled(true)
        return ShadowSensor.newInstance(Sensor.TYPE_PRESSURE).also { shadowOf(sensorManager).addSensor(it) }
    }

    /** A GPS fix, a second after the last: location updates are asked for at most once a second. */
    fun fix(lat: Double, lon: Double, accuracy: Float = 10f, mock: Boolean = false) {
        // Moves the clock past the one-second minimum between location updates before the fix is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            // Both clocks are set from now so that age checks see the fix as fresh.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            isMock = mock
        })
        idle()
    }

    fun pressure(sensor: Sensor, hPa: Float) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(hPa)).build())
    }

    /** An ivanto advert: service 0x1F1F and the manufacturer data 7D 78 (company id), payload. */
    fun ivanto(vararg payload: Int): ByteArray {
        val data = byteArrayOf(0x7D, 0x78) + payload.map { it.toByte() }
        // Nine header bytes: the flags field, the 16-bit service list, then the manufacturer
        // field's length and type 0xFF. The length counts that type byte, hence +1; payload
        // 0x08,0,7,5 with two le() pairs gives 8 data bytes and length 9. The tests drop(9) to get
        // the data from 7D 78 on.
        return byteArrayOf(2, 1, 6, 3, 3, 0x1F, 0x1F, (data.size + 1).toByte(), 0xFF.toByte()) + data
    }

    /** Little-endian bytes of a short, for adverts. */
    fun le(value: Int) = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value.toShort()).array().map { it.toInt() }.toIntArray()

    /** An advert seen from [address], handed to every scan whose filters take it. */
    fun advert(address: String, rssi: Int, record: ByteArray): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0L)
        scans(result).forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        return device
    }

    /** An iBeacon advert (Apple's layout) with transmit power -59. */
    fun iBeacon(uuid: String, major: Int, minor: Int): ByteArray =
        byteArrayOf(2, 1, 6, 0x1A, 0xFF.toByte(), 0x4C, 0, 2, 0x15) +
            uuid.replace("-", "").chunked(2).map { it.toInt(16).toByte() } +
            byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), (-59).toByte())

    private fun scans(result: ScanResult): List<ScanCallback> =
        shadowOf(adapter.bluetoothLeScanner).activeScans
            .filter { p -> p.scanFilters().isNullOrEmpty() || p.scanFilters().any { it.matches(result) } }
            .mapNotNull { it.scanCallback() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds; scan results come from timers in real time. */
    fun waitFor(seconds: Int = 15, done: () -> Boolean) {
        // Real time, not looper time, because the scan timers run on the wall clock.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
        }
        // Checks again after the loop, so a condition met just at the deadline still passes.
        assertTrue("timed out", done())
    }
}
