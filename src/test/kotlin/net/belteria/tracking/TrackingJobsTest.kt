/*
 * Runs the tracking controller end to end on Robolectric, feeding GPS fixes, pressure readings and
 * BLE adverts through Devices and checking the events it reports. The trip test collects events
 * through the factory callback into `events`, and `seen` reduces each to its action and subject
 * for list comparison, taking stop ids, then line names, then the route flag, then the location
 * source, so a Start pairs with null. The other tests cover nearby stop lookup, recording a trip
 * into files and packing it into bundles, a stop request written over GATT, and the file and
 * console logging switches. Devices.setUp runs before any fix or advert, so that permission,
 * Bluetooth and the pressure sensor are in place.
 */
package net.belteria.tracking

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import java.io.File
import java.util.UUID
import net.belteria.common.geo.Coordinate
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration
import net.belteria.tracking.Devices.advert
import net.belteria.tracking.Devices.fix
import net.belteria.tracking.Devices.ivanto
import net.belteria.tracking.Devices.le
import net.belteria.tracking.Devices.waitFor
import net.belteria.tracking.Event.Action
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import net.belteria.common.logger.Configuration as LogConfiguration

@RunWith(RobolectricTestRunner::class)
class TrackingJobsTest {
    /**
     * Filled in arrival order; taking events.size as a mark before a phase lets later checks look
     * only at what that phase added.
     */
    private val events = mutableListOf<Event>()

    /** The actions after [from], with what each is about, leaving out beacon scans. */
    private fun seen(from: Int = 0) = events.drop(from).filter { it.action != Action.BeaconUpdate }.map { e ->
        e.action to (e.stopInfo?.map { it.id } ?: e.vehicleInfo?.map { it.lineName } ?: e.routeInfo ?: e.location?.source)
    }

    @Test
    fun aTripIsTrackedFromDeviceInput() {
        // The returned pressure sensor is kept so that barometer readings can be sent to it later
        // in the trip.
        val barometer = Devices.setUp()
        val controller = ControllerFactory.create(Devices.app) { events += it }
        // Fixes and adverts only produce events once the controller has started.
        controller.start()
        assertTrue(controller.isRunning)

        // Each fix first idles the looper a second, so it passes the once-a-second update rate;
        // the first fix on the route area yields StopFound and RouteUpdate true.
        fix(51.45100, 7.01300)                  // Hauptbahnhof Bstg. 1, on the route area
        // Another platform of the same station gives a StopUpdate, not a StopLost followed by a
        // StopFound.
        fix(51.45130, 7.01300)                  // Bstg. 3 of the same station
        // The mock flag is carried through to the event's isMockLocation, and a point between
        // stops loses the stop.
        fix(51.45250, 7.01300, mock = true)     // between two stops
        // Leaving the route area gives RouteUpdate false after the new station's StopFound.
        fix(51.45900, 7.01300)                  // Berliner Platz, off the route area
        assertEquals(listOf(
            Action.Start to null,
            Action.LocationUpdate to "gps", Action.StopFound to listOf("de:05113:9289:1:1"), Action.RouteUpdate to true,
            Action.LocationUpdate to "gps", Action.StopUpdate to listOf("de:05113:9289:1:3"),
            Action.LocationUpdate to "gps", Action.StopLost to listOf("de:05113:9289:1:3"),
            Action.LocationUpdate to "gps", Action.StopFound to listOf("de:05113:9002:1:1"), Action.RouteUpdate to false,
        ), seen())
        // One flag per fix in order; mapNotNull skips events without a location, so only the third
        // fix reads true.
        assertEquals(listOf(false, false, true, false), events.mapNotNull { it.location?.isMockLocation })
        // The last LocationUpdate carries the coordinates of the last fix unchanged.
        assertEquals(Coordinate(51.459, 7.013), events.last { it.action == Action.LocationUpdate }.location!!.wgs84)

        // One advert of each ivanto version; the strongest is the vehicle found.
        val mark = events.size
        // le(4123) gives the bytes 0x1B, 0x10 (4123 = 0x101B, low byte first), and this strongest
        // advert at -50 is expected to be read as line E23.
        advert("00:11:22:33:44:08", -50, ivanto(0x08, 0, 7, 5, *le(4123), *le(12)))
        advert("00:11:22:33:44:0A", -60, ivanto(0x0A, 0, 1, 10, *le(42), *le(301)))
        advert("00:11:22:33:44:10", -70, ivanto(0x10, 0, 1, 5, *le(107), *le(4), *le(9001), *le(1234)))
        // Scan results come from real-time timers, so waitFor polls the looper for up to 15 s.
        waitFor { events.any { it.action == Action.VehicleFound } }
        // 1000 hPa is expected back as 100.0 kPa in the AltitudeUpdate.
        Devices.pressure(barometer, 1000f)
        // With no further adverts, a later scan empties the vehicle list and loses the found
        // vehicle.
        waitFor { events.any { it.action == Action.VehicleLost } }
        val vehicles = listOf(listOf("E23", "42", "107"))
        // The update lists all three lines strongest first, while Found and Lost name only E23,
        // the single vehicle taken as found.
        assertEquals(listOf(
            Action.VehicleUpdate to vehicles[0], Action.VehicleFound to vehicles[0], Action.AltitudeUpdate to null,
            Action.VehicleUpdate to emptyList<String>(), Action.VehicleLost to listOf("E23"),
        ), seen(mark))
        val found = events.first { it.action == Action.VehicleFound }.vehicleInfo!!
        assertEquals(listOf("vrr:17023::H", "vrr:42042::R", "vrr:107::H"), found.map { it.id })
        assertEquals(listOf("Hauptbahnhof", "Soest Bahnhof", "Hauptbahnhof"), found.map { it.direction })
        assertEquals("Rathaus", found[2].nextStop)
        assertEquals(100.0, events.first { it.action == Action.AltitudeUpdate }.altitude!!.pressure_kPA!!, 1e-9)

        // After stop the last event is Stop, later fixes add nothing, and isRunning turns false.
        controller.stop()
        assertEquals(Action.Stop, events.last().action)
        val stopped = events.size
        fix(51.45100, 7.01300)
        assertEquals(stopped, events.size)
        assertTrue(!controller.isRunning)
    }

    @Test
    fun nearbyStopsComeFromTheStopDataNearestFirst() {
        // No listener or Devices.setUp here: the lookup reads stop data alone.
        val controller = ControllerFactory.create(Devices.app)
        // One stop per station, within 1000 (MRCV) of the point: Berliner Platz lies beyond.
        val stops = controller.getNearbyStops(Coordinate(51.45100, 7.01300))
        // One stop per station, nearest first; the station of the last trip fix lies outside the
        // search radius.
        assertEquals(listOf("de:05113:9289:1:1", "de:05113:9001:1:1"), stops.map { it.id })
        // num limits the result to the nearest stop.
        assertEquals(listOf("de:05113:9289:1:1"), controller.getNearbyStops(Coordinate(51.45100, 7.01300), num = 1).map { it.id })
    }

    @Test
    fun aTripIsRecordedAndPackedIntoBundles() {
        Devices.setUp()
        val context = Context(Devices.app)
        // A controller over a context and an explicit configuration, which the builder can be
        // attached to.
        val controller = ControllerFactory.createInternal(context, Configuration(StopInfoProviderConfiguration(false)))
        val builder = BundleBuilder(context, "trip-1")
        // The builder is attached before the controller starts so that it records the Start event.
        builder.start(controller)
        controller.start()
        // With the vehicle provider off, the recorded events hold no vehicle actions.
        controller.setProviderStatus(Controller.Provider.VehicleInfo, false)
        fix(51.45100, 7.01300)
        // The beacon of Bstg. 2: major 1, minor 2.
        advert("00:11:22:33:44:BE", -60, Devices.iBeacon("D7438F74-3CEA-430B-920F-A24093154389", 1, 2))
        waitFor { builder.beacons.isNotEmpty() }
        // The warning goes into the builder's log as "[Trip] door stuck" at level 2.
        Logging.logger("Trip").warn { "door stuck" }
        controller.stop()
        // Detaching after controller.stop keeps the Stop event in the recording.
        builder.stop(controller)

        val files = File(Devices.app.filesDir, "belteria/trip-1")
        // events.txt holds one line per recorded event, seven here.
        assertEquals(7, File(files, "events.txt").readLines().size)
        assertEquals(listOf(Action.Start, Action.LocationUpdate, Action.StopFound, Action.RouteUpdate,
            Action.LocationUpdate, Action.StopUpdate, Action.Stop), builder.events.map { it.action })
        assertEquals(listOf("gps", "beacon"), builder.events.mapNotNull { it.location?.source })
        assertEquals(listOf(Bundle.Beacon("D7438F74-3CEA-430B-920F-A24093154389", 1, 2, DateTime())), builder.beacons)
        assertEquals(listOf("[Trip] door stuck" to 2), builder.logs.map { it.text to it.lvl })

        val bundle = builder.getBundle(context, "trip-1", "Client")!!
        assertEquals(builder.events, bundle.rawData)
        // An empty way point comes first, then the one with the platform stop.
        assertEquals(listOf(emptyList(), listOf("de:05113:9289:1:1")), bundle.wayPoints!!.map { w -> w.stops!!.map { it.id } })

        val additionalInfo = Bundle.AdditionalInfo.createWithContext(context)
        val (sent, lastSent) = BundlePackager().getPackage("trip-1", "Client", builder.events, builder.beacons, builder.lastSentInfo, additionalInfo)!!
        // The client name arrives lowercased.
        assertEquals("client", sent.clientName)
        assertEquals("sample-2025-01", sent.additionalInfo!!.dataVersion)
        // Indices of the last event sent (6, the seventh) and the last way point sent (1, the
        // second).
        assertEquals(6 to 1, lastSent.lastEventIdx to lastSent.lastWayPointIdx)
        // Stored with the trip, so a fresh builder below reads it back.
        builder.setLastSentInfo(lastSent)

        // What was sent is read back from the trip's files, and only newer events go out.
        val again = BundleBuilder(context, "trip-1")
        // Nothing newer than the last sent event gives no package.
        assertNull(BundlePackager().getPackage("trip-1", "Client", again.events, again.beacons, again.lastSentInfo))
        again.addEvent(Event(action = Action.CheckOut))
        // Only the CheckOut added after the last sent index goes into the next package.
        val (next, _) = BundlePackager().getPackage("trip-1", "Client", again.events, again.beacons, again.lastSentInfo)!!
        assertEquals(listOf(Action.CheckOut), next.rawData!!.map { it.action })
        // delete removes the trip's whole directory.
        again.delete()
        assertFalse(files.exists())
    }

    @Test
    fun aVehicleIsFoundAndAStopIsRequestedOverGatt() {
        Devices.setUp()
        val found = mutableListOf<Event.VehicleInfo>()
        // The delegate gathers every vehicle list the scanner reports.
        val scanner = ControllerFactory.createVehicleScanner(Devices.app, object : VehicleScanner.Delegate {
            override fun onVehicleUpdate(vehicles: List<Event.VehicleInfo>) { found += vehicles }
        })
        scanner.start()
        val address = "00:11:22:33:44:08"
        val vehicleAdvert = ivanto(0x08, 0, 7, 5, *le(4123), *le(12))
        advert(address, -50, vehicleAdvert)
        waitFor(6) { found.isNotEmpty() }
        scanner.stop()
        // Exactly one vehicle is expected, and it offers three services.
        val connectible = found.single().connectible!!
        assertEquals(listOf("StopRequest", "ServiceRequest", "DoorSignalRequest"), connectible.services.map { it.name })

        // The request scans for the vehicle, connects, and writes to characteristic 0x1F20.
        var result: Boolean? = null
        // The result arrives through the callback only after the GATT write completes.
        connectible.requestService(Connectible.Service.StopRequestCode) { result = it }
        // The request scans for the vehicle first, so the advert is sent again; advert returns the
        // device the request connects to.
        val device = advert(address, -50, vehicleAdvert)
        val gatt = shadowOf(device).bluetoothGatts.single()
        // The shadow GATT offers service 0x1F1F with a writable characteristic 0x1F20 for
        // discovery to find.
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid("1F1F"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(uuid("1F20"), PROPERTY_WRITE, PERMISSION_WRITE))
        })
        // Reporting the connection lets discovery and the write go ahead on the looper.
        shadowOf(gatt).notifyConnection(address)
        Devices.idle()
        // The stop request code is written as the single byte 1.
        assertArrayEquals(byteArrayOf(1), shadowOf(gatt).latestWrittenBytes)
        assertEquals(true, result)
    }

    /**
     * Expands a 16-bit id into the Bluetooth base UUID, e.g. "1F20" gives
     * 00001F20-0000-1000-8000-00805F9B34FB.
     */
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805F9B34FB")

    @Test
    fun logFileAndConsoleLogging() {
        // Creating a controller sets up file logging, so logFilePath is non-null afterwards.
        ControllerFactory.create(Devices.app)
        val path = ControllerFactory.logFilePath()!!
        // The file name carries today's date as yyyy-MM-dd.
        assertTrue(path.endsWith("BELTERIA_TRACKING_${DateTime().format("yyyy-MM-dd")}.txt"))
        Logging.logger("Trip").debug { "into the file" }
        assertTrue(File(path).readText().contains("[Trip] into the file"))

        // Switching console logging adds the console appender to the shared appender list, and
        // switching it off removes it.
        ControllerFactory.setConsoleLoggingEnabled(true)
        assertTrue(ConsoleOutputAppender in LogConfiguration.appenders)
        ControllerFactory.setConsoleLoggingEnabled(false)
        assertFalse(ConsoleOutputAppender in LogConfiguration.appenders)
    }
}
