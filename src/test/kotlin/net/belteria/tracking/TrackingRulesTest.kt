/*
 * Checks the rules under the controller one piece at a time: readers for stop, route-area and
 * beacon data files, the ivanto advert parser, the vehicle, stop, GPS and fused location
 * providers, and the event-sequence, way-point and packaging logic. Binary inputs are built with
 * Bytes and written into filesDir before a parser reads them back. Providers report through the
 * shared listener into `events`, and most helpers note events.size before a call and return only
 * what that call added, so each assertion sees one step. The at helper builds events at second
 * offsets from a fixed base, so times compare as small integers.
 */
package net.belteria.tracking

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Beacon
import net.belteria.common.util.BeaconScanner
import net.belteria.common.util.BeaconService
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.SystemLocation
import net.belteria.tracking.Devices.ivanto
import net.belteria.tracking.Devices.le
import net.belteria.tracking.Event.Action
import net.belteria.tracking.stopInfo.Info
import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingRulesTest {
    /**
     * Shared by the parsers and providers built in each test.
     */
    private val context = Context(Devices.app)
    /**
     * Filled by the listener below in the order providers report.
     */
    private val events = mutableListOf<Event>()
    /**
     * Providers get this listener, which appends every event to the shared list whatever the
     * provider.
     */
    private val listener = object : Provider.Listener {
        override fun onProviderUpdate(provider: Provider, event: Event) { events += event }
    }

    /** Little-endian bytes as the data files hold them. */
    private class Bytes {
        /**
         * All written values collect here until bytes() copies them out.
         */
        private val out = ByteArrayOutputStream()
        /**
         * Allocates exactly size bytes little-endian, lets f fill them and writes the whole array,
         * so bytes f leaves unwritten stay zero; apply returns the builder for chaining.
         */
        private fun put(size: Int, f: ByteBuffer.() -> Unit) = apply { out.write(ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(f).array()) }
        /**
         * Only the low 8 bits of v are kept.
         */
        fun b(v: Int) = put(1) { put(v.toByte()) }
        fun s(v: Int) = put(2) { putShort(v.toShort()) }
        fun i(v: Int) = put(4) { putInt(v) }
        /**
         * A one-byte length then the raw bytes, e.g. str("Gleis 1") writes 7 followed by seven
         * bytes.
         */
        fun str(v: String) = b(v.length).raw(v)
        fun raw(v: String) = raw(v.toByteArray())
        fun raw(v: ByteArray) = apply { out.write(v) }
        /**
         * Coordinates are scaled by 100 and truncated to ints, e.g. x = 123.456 is written as
         * 12345.
         */
        fun xy(c: Coordinate2d) = i((c.x * 100).toInt()).i((c.y * 100).toInt())
        fun bytes(): ByteArray = out.toByteArray()
    }

    /** A tile file with one folder and one leaf around [at], holding [data]; written to filesDir. */
    private fun tileFile(name: String, at: Coordinate2d, data: ByteArray) {
        // A box of four shorts: x/scale, one more, y/scale, one more, e.g. x = 1_234_567 at scale
        // 10_000 gives 123 and 124.
        fun box(scale: Int) = Bytes().s((at.x / scale).toInt()).s((at.x / scale).toInt() + 1).s((at.y / scale).toInt()).s((at.y / scale).toInt() + 1)
        // A byte 1, an int 1, a folder entry (box at scale 100_000 and two ints), a leaf entry
        // (box at 10_000 and two ints), then the data; 21 equals the 5 leading bytes plus the
        // 16-byte folder entry, and 37 = 21 + 16 is where data begins.
        val file = Bytes().b(1).i(1).raw(box(100_000).i(21).i(16).bytes()).raw(box(10_000).i(37).i(data.size).bytes()).raw(data)
        File(Devices.app.filesDir, name).writeBytes(file.bytes())
    }

    /**
     * The stop readers take their format from this file, so it is rewritten before each tile.
     */
    private fun dataVersion(format: Int) = File(Devices.app.filesDir, "dataVersion.json").writeText(
        """{"format":$format,"name":"t","date":0,"time":0,"mapName":"","mapUnit":100,"checkSum":0,"stops":1,"links":0,"beacons":0}""")

    /**
     * here is in MRCV units, the system the data files and tile boxes use.
     */
    private val here = Coordinate(51.45, 7.0).toMRCV()

    /**
     * Writes a stop tile of the given format and reads back the infos of its single leaf.
     */
    private fun stopTile(format: Int): List<Info> {
        dataVersion(format)
        // The stop record used by formats 3 and up, placed at here.
        val stop = Bytes().str("de:1:7:1").str("Gleis 1").s(-1).s(0).b(1).b(1).xy(here)
        // Expected to read back as Info.Net("vrr", [350, 351]).
        val nets = Bytes().b(1).raw("VRR").b(2).i(350).i(351)
        // Format 2 holds the stop itself; the other formats hold a station record followed by its
        // stops.
        val data = when (format) {
            2 -> Bytes().i(1).str("de:1:7:1").str("Essen Hbf").str("Gleis 1").s(-1).s(0).b(1).b(1).xy(here).raw(nets.bytes())
            else -> Bytes().i(1).str("de:1:7").str("Essen Hbf").apply {
                // Only formats 4 and up carry a rating count, here 42.
                if (format >= 4) i(42)
                // Format 5 also carries a station center, set 10 units east of here.
                if (format >= 5) xy(Coordinate2d(here.x + 10, here.y))
            }.raw(nets.bytes()).s(1).raw(stop.bytes())
        }
        tileFile("S.bin", here, data.bytes())
        // parseRoot, then fillNodeLeafs, then fillLeafInfos: each call fills what the next one
        // reads.
        val parser = net.belteria.tracking.stopInfo.Parser("S.bin", context)
        val node = parser.parseRoot()!!.nodes.single()
        parser.fillNodeLeafs(node)
        // leafs and infos stay null until the fill calls have run.
        return node.leafs!!.single().also { parser.fillLeafInfos(it) }.infos!!
    }

    @Test
    fun stopFilesOfEachFormatAreRead() {
        // Formats 2 to 5 must all yield the same stop.
        for (format in 2..5) {
            val info = stopTile(format).single()
            assertEquals(listOf("de:1:7:1", "Gleis 1", "de:1:7", "Essen Hbf"), listOf(info.id, info.name, info.parentId, info.parentName))
            assertEquals(listOf(Info.Net("vrr", listOf(350, 351))), info.netEntries)
            // Formats below 4 have no rating count and read 0.
            assertEquals(if (format >= 4) 42 else 0, info.ratingCount)
            assertEquals((-1).toShort() to true, info.rating to info.isStop)
            // In format 5 the center comes from the station record; otherwise it is the stop's own
            // position.
            assertEquals(if (format == 5) here.x + 10 else here.x, info.centerLocation.x, 0.01)
            // The stop sits at here, so its distance from here is zero.
            assertEquals(0.0, info.distance(here), 0.01)
        }
        // An unknown format reads as no stops.
        assertEquals(emptyList<Info>(), stopTile(9))
    }

    @Test
    fun routeAreasAndHolesDecideWhetherAPointIsOnTheRoute() {
        fun square(c: Coordinate2d, r: Double) = listOf(Coordinate2d(c.x - r, c.y - r), Coordinate2d(c.x + r, c.y - r), Coordinate2d(c.x + r, c.y + r), Coordinate2d(c.x - r, c.y + r))
        // Two polygons follow: the first byte marks an area (0) or a hole (1), then a point count
        // and the points.
        val data = Bytes().i(2)
        // The route area is a square of half-width 100 around here.
        data.b(0).s(4).apply { square(here, 100.0).forEach { xy(it) } }
        // A hole of half-width 10 inside it.
        data.b(1).s(4).apply { square(here, 10.0).forEach { xy(it) } }
        tileFile("L.bin", here, data.bytes())
        val parser = net.belteria.tracking.linkInfo.Parser("L.bin", context)
        val node = parser.parseRoot()!!.nodes.single().also { parser.fillNodeLeafs(it) }
        val info = node.leafs!!.single().also { parser.fillLeafInfos(it) }.infos!!.single()
        // 50 east is in the area and outside the hole, here itself is in the hole, and 150 east is
        // outside the area.
        assertEquals(listOf(true, false, false), listOf(Coordinate2d(here.x + 50, here.y), here, Coordinate2d(here.x + 150, here.y)).map { info.contains(it) })
    }

    @Test
    fun beaconRecordsGiveUuidMajorMinorAndTheirStop() {
        // Two records; the second has an empty beacon id.
        val data = Bytes().i(2)
            .str("iBeacon/d7438f74-3cea-430b-920f-a24093154389:1A:zz").str("DE:1:7:1").s(-1).s(3).xy(here)
            .str("").str("de:1:8:1").s(0).s(0).xy(here)
        File(Devices.app.filesDir, "B.bin").writeBytes(data.bytes())
        // Only one record comes back, so the one with the empty id is dropped.
        val beacon = net.belteria.tracking.beaconInfo.Parser.parseFile("B.bin", context).single()
        // The uuid is uppercased, the stop id lowercased, "1A" reads as 26 and "zz" as 0.
        assertEquals(Event.BeaconInfo("iBeacon", "D7438F74-3CEA-430B-920F-A24093154389", 26, 0, "de:1:7:1", -1, 3, beacon.coord), beacon)
        assertEquals(here.x, beacon.coord.x, 0.01)
        // A missing file gives an empty list, not an error.
        assertEquals(emptyList<Event.BeaconInfo>(), net.belteria.tracking.beaconInfo.Parser.parseFile("missing.bin", context))
    }

    @Test
    fun ivantoAdvertsOfEachVersion() {
        // Parses the manufacturer data of an ivanto advert into a vehicle.
        val parser = net.belteria.tracking.vehicleInfo.ivanto.Parser(context)
        // drop(9) removes the flags, service and header bytes that ivanto() puts in front, leaving
        // the data from the company id on.
        fun line(vararg payload: Int) = parser.parseLine(ivanto(*payload).drop(9).toByteArray())
        // 0008: line codes by range ("E" and the last two digits), destinations by customer file.
        assertEquals(listOf("E23", "Rathaus", null), line(0x08, 0, 1, 5, *le(4123), *le(13))!!.let { listOf(it.name, it.direction, it.efaId) })
        assertNull(line(0x08, 0, 1, 5, *le(1234), *le(13)))          // no rule for the code
        assertNull(line(0x08, 0, 1, 9, *le(4123), *le(13)))          // no file for customer 09
        // 000A: pattern 59 gives "RE" and the number; the direction comes from its table.
        assertEquals("RE5" to "Soest Bahnhof", line(0x0A, 0, 0, 59, *le(5), *le(301))!!.let { it.name to it.direction })
        // A destination code missing from the table gives no line.
        assertNull(line(0x0A, 0, 0, 59, *le(5), *le(1000)))
        // 0010: customer 07 reads the VAG tables; an unknown customer gives nothing.
        val vag = line(0x10, 0, 1, 7, *le(17), *le(3), *le(1), *le(99))!!
        assertEquals(listOf("U1", "Fürth Hardhöhe", "vgn:11001::H", "99"), listOf(vag.name, vag.direction, vag.efaId, vag.vehicleId))
        assertNull(line(0x10, 0, 1, 8, *le(17), *le(3), *le(1), *le(99)))
        // Unknown version, foreign data and a truncated advert.
        assertNull(line(0x0B, 0, 1, 5))
        // Data that does not start with the ivanto company id is rejected.
        assertNull(parser.parseLine(byteArrayOf(0x4C, 0, 8, 0, 1, 5)))
        // Only a version byte after the company id is too short to parse.
        assertNull(parser.parseLine(byteArrayOf(0x7D, 0x78, 8)))
    }

    @Test
    fun vehiclesAreFoundUpdatedAndLostByScan() {
        // The provider reports each found, updated and lost vehicle to the listener.
        val provider = net.belteria.tracking.vehicleInfo.ivanto.Provider(listOf(listener), context)
        // Line E23 towards Hauptbahnhof (a) and towards Rathaus (b, nearer).
        fun vehicle(address: String, rssi: Int, destination: Int) =
            BeaconService(address, "", BeaconService.AdvertisementData(ivanto(0x08, 0, 5, 5, *le(4123), *le(destination)).drop(9).toByteArray())).apply { this.rssi = rssi }
        val a = vehicle("A", -70, 12)
        val b = vehicle("B", -50, 13)
        // Returns each added event as its action and the directions of its vehicles.
        fun scan(vararg services: BeaconService) = events.size.also { provider.onScanFinished(services.toSet()) }
            .let { from -> events.drop(from).map { e -> e.action to e.vehicleInfo!!.map { it.direction } } }
        val hbf = listOf("Hauptbahnhof")
        val rathaus = listOf("Rathaus")
        // The first vehicle seen is reported as updated and found.
        assertEquals(listOf(Action.VehicleUpdate to hbf, Action.VehicleFound to hbf), scan(a))
        // The update lists the stronger B first, but A stays the found vehicle, so no new Found
        // follows.
        assertEquals(listOf(Action.VehicleUpdate to rathaus + hbf), scan(a, b))
        // The same vehicles in another order produce no events.
        assertEquals(emptyList<Any>(), scan(b, a))
        // Once A is gone, A is lost and B becomes the found vehicle.
        assertEquals(listOf(Action.VehicleUpdate to rathaus, Action.VehicleLost to hbf, Action.VehicleFound to rathaus), scan(b))
        // An empty scan gives an empty update and loses B.
        assertEquals(listOf(Action.VehicleUpdate to emptyList(), Action.VehicleLost to rathaus), scan())
        // Services bits 1 and 4: a stop request (payload 01) and a door signal (03).
        scan(a)
        // The services byte 5 has the bits worth 1 and 4 set, giving services coded 1 and 3; the 7
        // in the GATT test gives all three.
        val services = events.last().vehicleInfo!!.single().connectible!!.services
        assertEquals(listOf(1 to 1, 3 to 3), services.map { it.code to it.data.single().toInt() })
    }

    /** The stop provider over the shipped stop data, fed location events as the fused provider sends them. */
    private fun stopProvider(allowBeaconStops: Boolean): net.belteria.tracking.stopInfo.Provider {
        // Location events pass through a fused provider over the system GPS provider and the
        // beacons in STOP_AREA_Beacon.bin.
        val fused = FusedLocationProvider(SystemLocationProvider(context), net.belteria.tracking.beaconInfo.Provider("STOP_AREA_Beacon.bin", context))
        return net.belteria.tracking.stopInfo.Provider(fused, StopInfoProviderConfiguration(allowBeaconStops), listOf(listener), context)
    }

    /**
     * Feeds one GPS location event at mrcv with the given accuracy and returns the stop events it
     * caused.
     */
    private fun net.belteria.tracking.stopInfo.Provider.at(mrcv: Coordinate2d, accuracy: Int = 10): List<Pair<Action, List<String?>>> {
        val from = events.size
        onProviderUpdate(this, Event(action = Action.LocationUpdate, location = Event.Location(mrcv.toWGS84(), accuracy, source = "gps")))
        return events.drop(from).map { e -> e.action to e.stopInfo!!.map { it.id } }
    }

    @Test
    fun gpsFixesSnapToStopsWithin30UnitsAndBelow600Accuracy() {
        val platform1 = Coordinate(51.45100, 7.01300).toMRCV()
        val provider = stopProvider(allowBeaconStops = false)
        // 31 units from the platform is too far to snap.
        assertEquals(emptyList<Any>(), provider.at(Coordinate2d(platform1.x - 31, platform1.y)))
        // An accuracy of 600 is too coarse, even exactly on the platform.
        assertEquals(emptyList<Any>(), provider.at(platform1, accuracy = 600))
        val found = listOf(Action.StopFound to listOf("de:05113:9289:1:1"))
        // 29 units with accuracy 599 are both inside the limits.
        assertEquals(found, provider.at(Coordinate2d(platform1.x - 29, platform1.y), accuracy = 599))
        // A coarse fix keeps a stop of the same station and loses it elsewhere.
        assertEquals(emptyList<Any>(), provider.at(platform1, accuracy = 5000))
        // A coarse fix 500 units away loses it.
        assertEquals(listOf(Action.StopLost to listOf("de:05113:9289:1:1")), provider.at(Coordinate2d(platform1.x - 500, platform1.y), accuracy = 5000))
        // A stop with a beacon is snapped to by GPS only when the configuration allows it.
        val beaconStops = stopProvider(allowBeaconStops = true)
        // With beacon stops allowed, platforms 1 and 2 are found together.
        assertEquals(listOf(Action.StopFound to listOf("de:05113:9289:1:1", "de:05113:9289:1:2")), beaconStops.at(platform1))
        // LocationUnknown ends the found stops.
        val lost = events.size.also { beaconStops.onProviderUpdate(beaconStops, Event(action = Action.LocationUnknown)) }
        assertEquals(listOf(Action.StopLost), events.drop(lost).map { it.action })
    }

    @Test
    fun gpsUpdatesPassWhenMovedNewerOrMoreAccurate() {
        // Reports accepted fixes through the shared listener.
        val provider = SystemLocationProvider(context).apply { addListener(listener) }
        val t = DateTime()
        // Offsets are in metres north, turned into degrees of latitude by dividing by 111_195; the
        // result is whether the fix produced an event.
        fun update(north: Double, seconds: Int, accuracy: Double = 10.0) = events.size.also {
            provider.onUpdate(SystemLocation(Coordinate(51.45 + north / 111_195, 7.0), accuracy, timeStamp = t + seconds))
        }.let { events.size > it }
        assertEquals(listOf(true, false, true, true, true), listOf(
            update(0.0, 0), update(3.0, 4), update(9.0, 5), update(9.5, 6, accuracy = 5.0), update(9.5, 17, accuracy = 5.0)))
        assertEquals("gps", provider.currentLocation()!!.source)
        // After stop the first fix passes whatever it is; a fix over 20 s old is no current location.
        provider.stop()
        // stop resets the filter, so even the fix at t, older than those before, is taken.
        assertTrue(update(0.0, 0))
        // A fix 21 s old leaves currentLocation null.
        provider.onUpdate(SystemLocation(Coordinate(51.46, 7.0), 5.0, timeStamp = DateTime() - 21))
        assertNull(provider.currentLocation())
    }

    @Test
    fun beaconPositionsComeBeforeGpsFixes() {
        val gps = SystemLocationProvider(context)
        val beacons = net.belteria.tracking.beaconInfo.Provider("STOP_AREA_Beacon.bin", context)
        FusedLocationProvider(gps, beacons).addListener(listener)
        // The scanner is only passed along with the results to the beacon provider.
        val scanner = BeaconScanner(net.belteria.tracking.beaconInfo.UUIDs, beacons, context, 10)
        gps.onUpdate(SystemLocation(Coordinate(51.451, 7.013), 10.0))
        // A known beacon 1.5 away gives a beacon position, which outranks the GPS fix.
        beacons.onScanFinished(scanner, listOf(Beacon("D7438F74-3CEA-430B-920F-A24093154389", 1, 2, 1.5)))
        // While the beacon position holds, this GPS fix adds no event.
        gps.onUpdate(SystemLocation(Coordinate(51.452, 7.013), 10.0))
        // A beacon not in the file: the beacon position is lost, and the last GPS fix stands in.
        beacons.onScanFinished(scanner, listOf(Beacon("D7438F74-3CEA-430B-920F-A24093154389", 9, 9, 1.0)))
        assertEquals(listOf(Action.LocationUpdate to "gps", Action.BeaconUpdate to null, Action.LocationUpdate to "beacon",
            Action.BeaconUpdate to null, Action.LocationUpdate to "gps"), events.map { it.action to it.location?.source })
        assertEquals(Coordinate(51.452, 7.013), events.last().location!!.wgs84)
        // events[2] is the beacon LocationUpdate, which carries level -1.
        assertEquals(-1, events[2].location!!.level)
    }

    /**
     * Builds an event at base plus seconds; each stop's station id is its id up to the last ':',
     * e.g. "a:1" gives "a", and no stops gives null.
     */
    private fun at(seconds: Int, action: Action, vararg stops: String) =
        Event(DateTime(1_700_000_000.0 + seconds), action, stopInfo = stops.map { Event.StopInfo(it, it.substringBeforeLast(':'), it, "Station") }.ifEmpty { null })

    @Test
    fun filledSequencesStartOnTheMinuteAndResumeAfterGaps() {
        // The base second lies 20 s after a minute boundary, so the minute holding offset 5 starts
        // at -20.
        val filled = Event.createFilledSequence(listOf(at(5, Action.Start), at(20, Action.LocationUpdate), at(200, Action.StopFound, "a:1"), at(210, Action.CheckOut)))
            .map { (it.datetime.secondsSince1970 - 1_700_000_000).toInt() to it.action }.toList()
        // A synthetic Start at -20, Resume at 160 (-20 + 3 × 60) before the event at 200, and a
        // None 60 s after the last event at 210.
        assertEquals(listOf(-20 to Action.Start, 5 to Action.Start, 20 to Action.LocationUpdate, 160 to Action.Resume, 200 to Action.StopFound, 270 to Action.None), filled)
        // A closing Stop follows its own time.
        assertEquals(70 to Action.Stop, Event.createFilledSequence(listOf(at(5, Action.Start), at(69, Action.Stop, "a:1")))
            .last().let { (it.datetime.secondsSince1970 - 1_700_000_000).toInt() to it.action })
        // An empty list gives an empty sequence.
        assertEquals(emptyList<Event>(), Event.createFilledSequence(emptyList()).toList())
    }

    @Test
    fun wayPointsGroupStopsFromFoundToLost() {
        val events = listOf(at(0, Action.Start), at(10, Action.StopFound, "a:1"), at(20, Action.StopLost, "a:1"),
            at(30, Action.StopFound, "a:2"), at(40, Action.StopLost, "a:2"), at(45, Action.StopFound, "x:1"),
            at(50, Action.StopFound, "b:1"), at(55, Action.LocationUpdate))
        // The predicate keeps x:1 out of every way point.
        val wayPoints = Bundle.WayPoint.fromEvents(events) { it.id != "x:1" }
        // The synthetic start opens the first; a:1 and a:2 share a station within ten minutes, so
        // they make one way point; x:1 fails the predicate.
        assertEquals(listOf(emptyList(), listOf("a:1"), listOf("b:1")), wayPoints.map { w -> w.stops!!.map { it.id } })
        val seconds = { t: DateTime? -> t?.let { (it.secondsSince1970 - 1_700_000_000).toInt() } }
        // The a way point spans from a:1 found at 10 to a:2 lost at 40; b:1 is never lost, so it
        // has no disappear time.
        assertEquals(listOf(10 to 40, 50 to null), wayPoints.drop(1).map { seconds(it.appearTime) to seconds(it.disappearTime) })
        // A Stop stays its own way point, also before a group at the same station.
        val afterStop = Bundle.WayPoint.fromEvents(listOf(at(0, Action.Start), at(10, Action.Stop, "a:1"), at(20, Action.StopFound, "a:2"), at(30, Action.StopLost, "a:2"), at(40, Action.LocationUpdate)))
        // a:2 gets its own way point even though it shares a station with the Stop's a:1.
        assertEquals(listOf(emptyList(), listOf("a:1"), listOf("a:2")), afterStop.map { w -> w.stops!!.map { it.id } })
        // A line needs its vehicle seen over two minutes, counted from update to update: 101, seen
        // from 20 to 85, is not one.
        val update = { s: Int, lines: List<String> -> Event(DateTime(1_700_000_000.0 + s), Action.VehicleUpdate, vehicleInfo = lines.map { Event.VehicleInfo(it, "Hbf") }) }
        val both = listOf("101", "107")
        val seen = listOf(at(0, Action.Start), at(10, Action.StopFound, "a:1"), update(20, both), update(40, both), update(60, both),
            update(85, listOf("107")), at(90, Action.LocationUpdate)).fixForUnitTests()
        // Only 107 is expected as a line of the last way point.
        assertEquals(listOf("107"), Bundle.WayPoint.fromEvents(seen).last().lines!!.map { it.line })
    }

    @Test
    fun packagesCarryOnlyWhatIsNewAndResendAStopStillActive() {
        val first = listOf(at(0, Action.Start), at(10, Action.StopFound, "a:1"), at(20, Action.StopLost, "a:1"),
            at(30, Action.StopFound, "b:1"), at(40, Action.LocationUpdate))
        // No earlier send info, so every event and way point goes out.
        val (bundle, sent) = BundlePackager().getPackage("t", null, first, emptyList(), null)!!
        assertEquals(3, bundle.wayPoints!!.size)
        // 4 is the last of five events and 2 the third way point, after the empty starting one.
        assertEquals(4 to 2, sent.lastEventIdx to sent.lastWayPointIdx)
        // b:1 was left only after the last bundle, so its way point goes out again, with c:1.
        val second = first + listOf(at(50, Action.StopLost, "b:1"), at(60, Action.StopFound, "c:1"), at(70, Action.LocationUpdate))
        // Building on the earlier send info, only what came after it goes into this package.
        val (next, nextSent) = BundlePackager().getPackage("t", null, second, emptyList(), sent)!!
        assertEquals(listOf(listOf("b:1"), listOf("c:1")), next.wayPoints!!.map { w -> w.stops!!.map { it.id } })
        // The raw data holds only events after index 4.
        assertEquals(listOf(Action.StopLost, Action.StopFound, Action.LocationUpdate), next.rawData!!.map { it.action })
        // 7 is the last of eight events; 3 is the way point of c:1.
        assertEquals(7 to 3, nextSent.lastEventIdx to nextSent.lastWayPointIdx)
    }
}
