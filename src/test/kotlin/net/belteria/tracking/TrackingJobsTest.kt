package net.belteria.tracking

import net.belteria.common.geo.Coordinate
import net.belteria.tracking.Devices.advert
import net.belteria.tracking.Devices.fix
import net.belteria.tracking.Devices.ivanto
import net.belteria.tracking.Devices.le
import net.belteria.tracking.Devices.waitFor
import net.belteria.tracking.Event.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingJobsTest {
    private val events = mutableListOf<Event>()

    /** The actions after [from], with what each is about, leaving out beacon scans. */
    private fun seen(from: Int = 0) = events.drop(from).filter { it.action != Action.BeaconUpdate }.map { e ->
        e.action to (e.stopInfo?.map { it.id } ?: e.vehicleInfo?.map { it.lineName } ?: e.routeInfo ?: e.location?.source)
    }

    @Test
    fun aTripIsTrackedFromDeviceInput() {
        val barometer = Devices.setUp()
        val controller = ControllerFactory.create(Devices.app) { events += it }
        controller.start()
        assertTrue(controller.isRunning)

        fix(51.45100, 7.01300)                  // Hauptbahnhof Bstg. 1, on the route area
        fix(51.45130, 7.01300)                  // Bstg. 3 of the same station
        fix(51.45250, 7.01300, mock = true)     // between two stops
        fix(51.45900, 7.01300)                  // Berliner Platz, off the route area
        assertEquals(listOf(
            Action.Start to null,
            Action.LocationUpdate to "gps", Action.StopFound to listOf("de:05113:9289:1:1"), Action.RouteUpdate to true,
            Action.LocationUpdate to "gps", Action.StopUpdate to listOf("de:05113:9289:1:3"),
            Action.LocationUpdate to "gps", Action.StopLost to listOf("de:05113:9289:1:3"),
            Action.LocationUpdate to "gps", Action.StopFound to listOf("de:05113:9002:1:1"), Action.RouteUpdate to false,
        ), seen())
        assertEquals(listOf(false, false, true, false), events.mapNotNull { it.location?.isMockLocation })
        assertEquals(Coordinate(51.459, 7.013), events.last { it.action == Action.LocationUpdate }.location!!.wgs84)

        // One advert of each ivanto version; the strongest is the vehicle found.
        val mark = events.size
        advert("00:11:22:33:44:08", -50, ivanto(0x08, 0, 7, 5, *le(4123), *le(12)))
        advert("00:11:22:33:44:0A", -60, ivanto(0x0A, 0, 1, 10, *le(42), *le(301)))
        advert("00:11:22:33:44:10", -70, ivanto(0x10, 0, 1, 5, *le(107), *le(4), *le(9001), *le(1234)))
        waitFor { events.any { it.action == Action.VehicleFound } }
        Devices.pressure(barometer, 1000f)
        waitFor { events.any { it.action == Action.VehicleLost } }
        val vehicles = listOf(listOf("E23", "42", "107"))
        assertEquals(listOf(
            Action.VehicleUpdate to vehicles[0], Action.VehicleFound to vehicles[0], Action.AltitudeUpdate to null,
            Action.VehicleUpdate to emptyList<String>(), Action.VehicleLost to listOf("E23"),
        ), seen(mark))
        val found = events.first { it.action == Action.VehicleFound }.vehicleInfo!!
        assertEquals(listOf("vrr:17023::H", "vrr:42042::R", "vrr:107::H"), found.map { it.id })
        assertEquals(listOf("Hauptbahnhof", "Soest Bahnhof", "Hauptbahnhof"), found.map { it.direction })
        assertEquals("Rathaus", found[2].nextStop)
        assertEquals(100.0, events.first { it.action == Action.AltitudeUpdate }.altitude!!.pressure_kPA!!, 1e-9)

        controller.stop()
        assertEquals(Action.Stop, events.last().action)
        val stopped = events.size
        fix(51.45100, 7.01300)
        assertEquals(stopped, events.size)
        assertTrue(!controller.isRunning)
    }

    @Test
    fun nearbyStopsComeFromTheStopDataNearestFirst() {
        val controller = ControllerFactory.create(Devices.app)
        // One stop per station, within 1000 (MRCV) of the point: Berliner Platz lies beyond.
        val stops = controller.getNearbyStops(Coordinate(51.45100, 7.01300))
        assertEquals(listOf("de:05113:9289:1:1", "de:05113:9001:1:1"), stops.map { it.id })
        assertEquals(listOf("de:05113:9289:1:1"), controller.getNearbyStops(Coordinate(51.45100, 7.01300), num = 1).map { it.id })
    }
}
