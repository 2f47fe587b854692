package net.belteria.common.util

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.belteria.common.geo.Coordinate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = Context(app)
    /**
     * A getter, so every use reads the adapter of the current Robolectric environment.
     */
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val serviceUuid = "00001F1F-0000-1000-8000-00805F9B34FB"

    @Before
    fun enableBluetooth() = shadowOf(adapter).setEnabled(true)

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    private fun gps(lat: Double, lon: Double, accuracy: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        this.accuracy = accuracy
        // 1710073800000 ms matches the timestamp asserted on the update.
        time = 1710073800000
    }

    /** Idles the main looper until done() or 5 s have passed. */
    private fun awaitMain(done: () -> Boolean) {
        // The 5 s cap lets a failing test end instead of hanging.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Sleeping between idles gives work on other threads time to post to the main looper.
            Thread.sleep(20)
        }
    }

    /**
     * Two hex digits per byte: "0201" gives bytes 2 and 1.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** A scan result of the device address with the raw advertisement record. */
    private fun scanResult(address: String, record: String, rssi: Int) =
        ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(hex(record)), rssi, 0)

    @Test
    fun `location updates and a one-time location`() {
        val locationManager = app.getSystemService(LocationManager::class.java)
        val updates = mutableListOf<SystemLocation>()
        val provider = SystemLocationProvider(listOf(object : SystemLocationProvider.Listener {
            override fun onUpdate(location: SystemLocation) { updates += location }
        }), context)
        provider.start()
        shadowOf(locationManager).simulateLocation(gps(51.0, 7.0, 9f))
        // Without location permission start() registers nothing, so the simulated fix is lost.
        assertTrue("no permission, no update", updates.isEmpty())

        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // start() is called again after the grant; the first call left nothing registered.
        provider.start()
        shadowOf(locationManager).simulateLocation(gps(51.2277, 6.7735, 4f))
        // Updates reach the listener through the main looper, so it must be idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(SystemLocation(Coordinate(51.2277, 6.7735), 4.0, timeStamp = DateTime(1710073800.0))), updates)
        provider.stop()

        // Unconfined runs the coroutine up to its first suspension on this thread, so the one-time
        // request exists before the location is simulated.
        val once = GlobalScope.async(Dispatchers.Unconfined) { SystemLocationProvider(emptyList(), context).oneTimeLocation() }
        shadowOf(locationManager).simulateLocation(gps(50.9375, 6.9603, 8f))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Coordinate(50.9375, 6.9603), runBlocking { once.await() }.wgs84)
        // The one-time fix does not reach the stopped provider's listener.
        assertEquals(1, updates.size)
    }

    @Test
    fun `barometer and battery`() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        // No pressure sensor has been added yet, so the barometer is not available.
        assertFalse(Barometer(context) {}.isAvailable)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
        shadowOf(sensorManager).addSensor(sensor)
        val readings = mutableListOf<Barometer.Data>()
        val barometer = Barometer(context) { readings += it }
        barometer.start()
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(1013.25f)).build())
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(898.75f)).build())
        barometer.stop()
        // 1013.25 hPa arrives as 101.325 kPa.
        assertEquals(101.325, readings[0].pressure_kPa, 1e-4)
        assertEquals(0.0, readings[0].estimatedHeight, 0.1)
        // 1013.25 hPa is read as height 0 and 898.75 hPa as about 1000 m.
        assertEquals(1000.0, readings[1].estimatedHeight, 2.0)

        // A sticky broadcast is delivered on registration; level 45 of scale 50 gives 90 percent.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        val latch = CountDownLatch(1)
        var percentage = 0
        val battery = BatteryInfo(context) { percentage = it.percentage; latch.countDown() }
        battery.start()
        // The battery callback is asynchronous, so the latch waits up to 5 s for it.
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        battery.stop()
        assertEquals(90, percentage)
    }

    @Test
    fun `iBeacon scan reports beacons of the given uuids`() {
        val found = mutableListOf<List<Beacon>>()
        val scanner = BeaconScanner(hashSetOf("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"), object : BeaconScanner.Listener {
            override fun onScanFinished(scanner: BeaconScanner, beacons: List<Beacon>) { found += beacons }
        }, context, 1)
        assertTrue(scanner.isAvailable)
        // Flags, then manufacturer data: iBeacon header, UUID, major 0007 = 7, minor 000A = 10 and
        // measured power C5 = -59.
        val ibeacon = { uuid: String -> "0201061AFF4C000215${uuid}0007000AC5" }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(scanResult("00:11:22:33:44:55", ibeacon("E2C56DB5DFFB48D2B060D0F5A71096E0"), -71))
        // Its UUID is not in the set, so it is dropped despite the stronger signal.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(scanResult("00:11:22:33:44:56", ibeacon("00000000000000000000000000000000"), -60))
        scanner.start()
        awaitMain { found.isNotEmpty() }
        scanner.stop()
        // Distance is ln(tx power - rssi) = ln(-59 + 71).
        assertEquals(listOf(Beacon("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 7, 10, Math.log(12.0))), found[0])
        assertEquals(Math.log(12.0), found[0][0].distance, 1e-9)
    }

    @Test
    fun `BLE service scan and GATT write`() {
        val found = mutableListOf<Set<BeaconService>>()
        val scanner = BeaconServiceScanner(listOf(serviceUuid), context, object : BeaconServiceScanner.Listener {
            override fun onScanFinished(services: Set<BeaconService>) { found += services }
        }, 1)
        // Flags, the 16-bit service 1F1F, manufacturer 0x787D with 01 00 AA BB, name "Bus"; the
        // other device lacks the service.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(scanResult("00:11:22:33:44:57", "020106" + "03031F1F" + "07FF7D780100AABB" + "0409427573", -50))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(scanResult("00:11:22:33:44:58", "020106" + "03031F20", -40))
        scanner.start()
        awaitMain { found.isNotEmpty() }
        scanner.stop()
        val service = found[0].single()
        assertEquals(BeaconService("00:11:22:33:44:57", "Bus"), service)
        assertEquals(-50, service.rssi)
        // The manufacturer bytes keep the company id in the order sent, 7D 78, before the payload.
        assertArrayEquals(hex("7D780100AABB"), service.advertisementData!!.byteArray)
        // The 16-bit 1F1F is reported in its full 128-bit form.
        assertEquals(listOf(serviceUuid), service.advertisementData!!.serviceUDIDS)

        val characteristicUuid = "00001F20-0000-1000-8000-00805F9B34FB"
        var success: Boolean? = null
        BLEServiceConnector(context) { ok, _ -> success = ok }
            .writeValue("00:11:22:33:44:57", serviceUuid, characteristicUuid, byteArrayOf(1))
        // writeValue has opened a GATT connection, which the shadow records on the device.
        val gatt = shadowOf(adapter.getRemoteDevice("00:11:22:33:44:57")).bluetoothGatts.single()
        // The service must be discoverable before the connection is reported, because the write
        // follows service discovery.
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(characteristicUuid), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        })
        shadowOf(gatt).notifyConnection("00:11:22:33:44:57")
        awaitMain { success != null }
        assertEquals(true, success)
    }

    @Test
    fun `location permission check and request`() {
        assertFalse(Permissions.hasLocationPermission(context, Permissions.LocationPermission.WHEN_IN_USE))
        // Unconfined starts the request synchronously, so the permission activity is already
        // queued on the next line.
        val granted = GlobalScope.async(Dispatchers.Unconfined) {
            Permissions.requestLocationPermission(context, Permissions.LocationPermission.WHEN_IN_USE)
        }
        val intent = shadowOf(app).nextStartedActivity
        // The permission to ask for travels in the "Permissions" extra.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, intent.getStringExtra("Permissions"))
        val activity = Robolectric.buildActivity(RequestPermissionActivity::class.java, intent).setup().get()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The grant is made in the shadow too, so later checks agree with the reported result.
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(runBlocking { granted.await() })
        assertTrue(activity.isFinishing)
        // Once fine location is granted, asking for ALWAYS also resolves true.
        assertTrue(runBlocking { Permissions.requestLocationPermission(context, Permissions.LocationPermission.ALWAYS) })
        assertTrue(Permissions.isLocationServiceEnabled(context))
    }

    @Test
    fun `device info`() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.1"
        // deviceName is read from the Bluetooth adapter's name.
        adapter.name = "Tram phone"
        val info = DeviceInfo(context)
        assertEquals(listOf("Android", android.os.Build.VERSION.RELEASE, "Tram phone", "2.1", "PS Companion"),
            listOf(info.name, info.version, info.deviceName, info.appVersion, info.appName))
    }
}
