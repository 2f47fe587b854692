package net.belteria.efa

import android.app.Application
import java.net.URLDecoder
import java.time.Instant
import net.belteria.common.geo.BoundingBox
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.DateTime
import net.belteria.efa.http.generator.AddInfoRequestGenerator
import net.belteria.efa.http.generator.CoordFilter
import net.belteria.efa.http.generator.CoordRequestGenerator
import net.belteria.efa.http.generator.DepartureRequestGenerator
import net.belteria.efa.http.generator.RecalcWayPointsRequestGenerator
import net.belteria.efa.http.generator.TripRequestGenerator
import net.belteria.efa.http.response.AddInfoRequestRequestResponse
import net.belteria.efa.http.response.CoordRequestResponse
import net.belteria.efa.http.response.DepartureRequestResponse
import net.belteria.efa.http.response.RecalcWayPointsRequestResponse
import net.belteria.efa.http.response.TripRequestResponse
import net.belteria.efa.model.DepartArrival
import net.belteria.efa.model.EFA
import net.belteria.efa.model.Location
import net.belteria.efa.model.TimePeriod
import net.belteria.efa.model.TripParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The query of a URL, each name with its values in order. */
internal fun query(url: String): Map<String, List<String>> =
    url.substringAfter('?').split('&').filter { it.isNotEmpty() }.map {
        // Name and value are decoded after splitting, so an encoded & or = stays inside its value;
        // a pair without '=' maps to itself.
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }.groupBy({ it.first }, { it.second })

/**
 * single() throws if the name repeats; an absent name gives null.
 */
internal fun Map<String, List<String>>.one(name: String) = get(name)?.single()

/**
 * The EFA time zone makes itdDate, itdTime and the other date fields local Berlin values.
 */
internal val localEfa = EFA("local", "http", "127.0.0.1", "/efa", 8080).apply { timeZone = "Europe/Berlin" }

/** 2024-05-06 10:15 in Berlin. */
internal val monday = DateTime(Instant.parse("2024-05-06T08:15:00Z").toEpochMilli())

internal val markt = Location(id = "de:05999:1002", name = "Vellin, Markt", type = Location.Type.STOP.efaValue)
internal val bahnhof = Location(id = "de:05999:2001", name = "Rosmar, Bahnhof", type = Location.Type.STOP.efaValue)

/** Departure monitor, trip, coord, add-info and recalc: the URL each generator builds, and its answer parsed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RequestsTest {

    @Test
    fun departureMonitor() {
        // limit is sent as given; useRealtime is 1 by default.
        val q = query(DepartureRequestGenerator.fromDefault(markt).apply { limit = 5 }.request(localEfa))
        assertEquals(listOf("de:05999:1002", "stop", "stopEvents", "direct", "5", "1"),
            listOf("name_dm", "type_dm", "depType", "mode", "limit", "useRealtime").map { q.one(it) })
        val byCoord = query(DepartureRequestGenerator.fromCoordinate(Coordinate(51.4563, 7.0114), "WGS84[DD.ddddd]").request(localEfa))
        // The coordinate is written longitude first, the reverse of the Coordinate(lat, lon)
        // argument order.
        assertEquals("7.0114:51.4563:WGS84[DD.ddddd]" to "coord", byCoord.one("name_dm") to byCoord.one("type_dm"))

        val answer = """{"version":"10.2.11.46","systemMessages":[],
            "locations":[{"id":"de:05999:1002","name":"Vellin, Markt","type":"stop","coord":[51.4563,7.0114]}],
            "stopEvents":[
             {"location":{"id":"de:05999:1002:1:1","name":"Markt","type":"platform"},
              "departureTimePlanned":"2024-05-06T08:15:00Z","departureTimeEstimated":"2024-05-06T10:17:00+02:00",
              "isRealtimeControlled":true,"properties":{"AVMSTripID":"4-112"},
              "transportation":{"id":"vrx:04","name":"Bus 4","number":"4","product":{"id":3,"class":5,"name":"Bus","iconId":3},
                "destination":{"id":"de:05999:2001","name":"Rosmar, Bahnhof","type":"stop"}},
              "onwardLocations":[{"id":"de:05999:2001","name":"Rosmar, Bahnhof","arrivalTimePlanned":"2024-05-06T08:31:00Z"}]},
             {"location":{"id":"de:05999:1002:1:2","name":"Markt"},"departureTimePlanned":"2024-05-06T08:20:00Z",
              "transportation":{"id":"vrx:05","name":"Bus 5","number":"5"}}]}"""
        val events = DepartureRequestResponse.parse(answer)!!.stopEvents
        assertEquals(listOf("Bus 4", "Bus 5"), events.map { it.transportation.name })
        val first = events[0]
        // The JSON key "class" is read into cls.
        assertEquals(5, first.transportation.product!!.cls)
        assertEquals(monday, first.departureTimePlanned)
        assertEquals(120.0, first.departureTimeEstimated!! - first.departureTimePlanned, 0.0)
        assertEquals(mapOf("AVMSTripID" to "4-112"), first.properties)
        assertEquals("Rosmar, Bahnhof", first.onwardLocations.single().name)
        assertNull(events[1].departureTimeEstimated)
    }

    @Test
    fun trip() {
        val via = Location(id = "de:05999:1001", name = "Vellin, Hauptbahnhof", type = "stop")
        // With three locations the first is the origin, the last the destination, and the middle
        // one via1.
        val arrive = query(TripRequestGenerator(TripParameters(listOf(markt, via, bahnhof), monday, DepartArrival.Arrive)).request(localEfa))
        // 08:15Z is 10:15 in Berlin on summer time; Arrive is sent as "arr".
        assertEquals(listOf("de:05999:1002", "stop", "de:05999:1001", "de:05999:2001", "20240506", "1015", "arr"),
            listOf("name_origin", "type_origin", "name_via1", "name_destination", "itdDate", "itdTime", "itdTripDateTimeDepArr")
                .map { arrive.one(it) })
        // The two-location form sends no via and no dep/arr parameter.
        val depart = query(TripRequestGenerator(listOf(markt, bahnhof), monday).request(localEfa))
        assertEquals(listOf("de:05999:1002", "de:05999:2001", null, null),
            listOf("name_origin", "name_destination", "name_via1", "itdTripDateTimeDepArr").map { depart.one(it) })

        val answer = """{"version":"10.2.11.46","journeys":[{"rating":0,"interchanges":1,"isAdditional":false,
            "legs":[
             {"duration":480,"distance":900,
              "origin":{"id":"de:05999:1002","name":"Vellin, Markt","type":"stop","departureTimePlanned":"2024-05-06T08:15:00Z"},
              "destination":{"id":"de:05999:1001","name":"Vellin, Hauptbahnhof","type":"stop","arrivalTimePlanned":"2024-05-06T10:23:00+02:00"},
              "transportation":{"id":"vrx:04","name":"Bus 4","product":{"class":5,"name":"Bus"},"operator":{"id":"14","name":"Vellin Verkehr"},
                "properties":{"tripCode":112,"validity":{"from":"2024-12-14","to":"2025-12-13"}}},
              "stopSequence":[{"id":"de:05999:1002","name":"Vellin, Markt"},{"id":"de:05999:1001","name":"Vellin, Hauptbahnhof"}],
              "coords":[[51.4563,7.0114],[51.4512,7.0135,{"z":3.5}]]},
             {"duration":960,
              "origin":{"id":"de:05999:1001","name":"Vellin, Hauptbahnhof"},"destination":{"id":"de:05999:2001","name":"Rosmar, Bahnhof"},
              "transportation":{"id":"vrx:R7","name":"RB 7","product":{"class":1,"name":"Regionalbahn"}},
              "footPathInfo":[{"position":"BEFORE","duration":120,"footPathElem":[{"description":"Treppe","type":"STAIRS","level":"UP",
                "levelFrom":-1,"levelTo":0,"origin":{"area":1,"platform":2,"georef":"de:05999:1001:1:2","location":{"id":"de:05999:1001:1:2"}},
                "destination":{"area":2,"platform":1,"location":{"id":"de:05999:1001:2:1"}}}]}],
              "infos":[{"id":"i1","type":"stopInfo","title":"Aufzug","timestamps":{"creation":"2024-05-01T09:00:00+02:00",
                "availability":{"from":"2024-05-01T09:00:00+02:00"},"validity":[{"from":"2024-05-02","to":"2024-05-31"}]}}]}],
            "fare":{"tickets":[{"id":"T1","name":"EinzelTicket","currency":"EUR","priceLevel":"A","priceBrutto":3.1,"fromLeg":0,"toLeg":1}],
              "zones":[{"net":"vrx","fromLeg":0,"toLeg":1,"zones":[["110","111"],"120"],"zonesUnited":["110"]}]}}]}"""
        val journey = TripRequestResponse.parse(answer)!!.journeys.single()
        assertEquals(listOf("Bus 4", "RB 7"), journey.legs.map { it.transportation!!.name })
        val bus = journey.legs[0]
        assertEquals(480.0, bus.destination!!.arrivalTimePlanned!! - bus.origin!!.departureTimePlanned!!, 0.0)
        assertEquals(TimePeriod("2024-12-14", "2025-12-13"), bus.transportation!!.properties!!.validity)
        assertEquals(listOf(null, 3.5), bus.coords.map { it.z })
        assertEquals(Coordinate(51.4512, 7.0135), bus.coords[1].coord)
        val stairs = journey.legs[1].footPathInfo.single().footPathElem.single()
        assertEquals(listOf(2, 1), listOf(stairs.origin!!.platform, stairs.destination!!.platform))
        assertEquals(TimePeriod("2024-05-02", "2024-05-31"), journey.legs[1].infos.single().timestamps!!.validity.single())
        assertEquals(3.1f, journey.fare!!.tickets.single().priceBrutto)
        assertEquals(listOf(listOf("110", "111"), listOf("120")), journey.fare!!.zones.single().zones)
    }

    @Test
    fun coordAddInfoAndRecalcWayPoints() {
        val coord = query(CoordRequestGenerator().apply {
            coord = Coordinate(51.4563, 7.0114)
            // true is sent as "1".
            inclFilter = true
            // Each filter's parameters get that filter's 1-based index, type_1 and inclMots_2,
            // with list values joined by ':'.
            filters = listOf(CoordFilter(type = listOf("STOP", "BIKE_SHARING")), CoordFilter(inclMots = listOf(1, 5)))
            // Coordinate2d values are written in the order given, unlike Coordinate, which is
            // swapped.
            boundingBox = BoundingBox(Coordinate2d(7.0, 51.47), Coordinate2d(7.03, 51.44))
            max = 10
        }.request(localEfa))
        assertEquals(listOf("7.0114:51.4563:WGS84[DD.ddddd]", "1", "STOP:BIKE_SHARING", "1:5", "7.0:51.47:WGS84[DD.ddddd]", "10"),
            listOf("coord", "inclFilter", "type_1", "inclMots_2", "boundingBoxLU", "max").map { coord.one(it) })
        val station = CoordRequestResponse.parse("""{"locations":[{"id":"bike:17","name":"Radstation Markt","type":"poi",
            "coord":[51.4561,7.0117],"properties":{"distance":25,"coordInfoDetails":{"type":"STATION","providerID":12,
            "station":{"slots":[{"totalSlots":10,"emptySlots":4,"freeVehicles":6,"type":"BIKE"}],"vehicles":[{"id":"b-1","vehType":"BIKE"}]}}}}]}""")!!
            .locations.single().properties!!
        assertEquals(25.0, station.distance, 0.0)
        assertEquals(6, station.coordInfoDetails!!.station!!.slots.single().freeVehicles)

        val addInfo = query(AddInfoRequestGenerator().apply {
            filterDateValid = monday
            filterInfoType = listOf("stopInfo", "lineInfo")
        }.request(localEfa))
        // The valid date is sent as dd-MM-yyyy in local time.
        assertEquals(listOf("06-05-2024"), addInfo["filterDateValid"])
        // Info types are sent as a repeated parameter, not joined by ':'.
        assertEquals(listOf("stopInfo", "lineInfo"), addInfo["filterInfoType"])
        val infos = AddInfoRequestRequestResponse.parse("""{"timeStamp":"2024-05-06T10:15:00+02:00","infos":{
            "current":[{"id":"i7","type":"lineInfo","title":"Umleitung","properties":{"publisher":"VV"},
              "affected":{"lines":[{"id":"vrx:04","name":"Bus 4"}],"stops":[{"id":"de:05999:1002"}]}}],
            "affected":{"lines":[{"id":"vrx:04","name":"Bus 4"}]}}}""")!!
        // +02:00 on 10:15 is 08:15Z, so it equals monday.
        assertEquals(monday, infos.timeStamp)
        assertEquals("Umleitung", infos.infos.current.single().title)
        // affected appears both on each info and once for the whole infos block.
        assertEquals("Bus 4", infos.infos.affected!!.lines.single().name)

        val recalc = query(RecalcWayPointsRequestGenerator.fromDefault(listOf(RecalcWayPointsRequestGenerator.WayPoint(monday,
            listOf(RecalcWayPointsRequestGenerator.Point(accuracy = 15, gid = "de:05999:1002")),
            listOf(RecalcWayPointsRequestGenerator.Vehicle("vrx", "04", "H"))))).request(localEfa))
        // The waypoint's parameters carry index 1; the vehicle's net, line and direction are
        // joined by ':' into the trip key; source VEHICLE and ADULT come from fromDefault.
        assertEquals(listOf("20240506", "1015", "15", "de:05999:1002", "VEHICLE", "vrx:04:H", "ADULT"),
            listOf("tWP1Date", "tWP1Time", "tWP1Accuracy", "tWP1Gid", "tWP1Source", "tWP1TripKey", "targetPerson").map { recalc.one(it) })
        val trips = RecalcWayPointsRequestResponse.parse("""{"trips":[{"legs":[{"transportation":{"name":"Bus 4"}}]}]}""")!!.trips
        assertEquals("Bus 4", trips.single().legs.single().transportation!!.name)
    }
}
