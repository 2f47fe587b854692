package net.belteria.efa

import android.app.Application
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import net.belteria.common.geo.Coordinate
import net.belteria.common.http.URLBuilder
import net.belteria.efa.http.generator.DepartureRequestGenerator
import net.belteria.efa.http.generator.StopFinderRequestGenerator
import net.belteria.efa.http.generator.TripRequestGenerator
import net.belteria.efa.http.response.DepartureRequestResponse
import net.belteria.efa.http.response.StopFinderRequestResponse
import net.belteria.efa.http.response.TripRequestResponse
import net.belteria.efa.model.EFA
import net.belteria.efa.model.EFACoord
import net.belteria.efa.model.FromEfa
import net.belteria.efa.model.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the requests rest on: parameters, the URL from an EFA, the serializers, malformed answers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RulesTest {

    @Test
    fun parameters() {
        val url = StopFinderRequestGenerator.fromDefault("Köln Hbf & Süd", "any", null).apply {
            stateless = false
            useProxFootSearch = true
            exclMOT = listOf("3")
            additionalParameters = mapOf("version" to "9")
        }.request(localEfa)
        val q = query(url)
        // booleans: only true ones, as 1; the stop finder switches the location server on
        assertEquals(listOf(null, "1", "1", "1"),
            listOf("stateless", "useProxFootSearch", "exclMot_3", "locationServerActive").map { q.one(it) })
        assertFalse(q.containsKey("useRealtime"))
        assertEquals("0", q.one("coordOutputFormatTrail"))
        // values escaped and read back as given; the generator's own version comes after the extra one
        assertEquals("Köln Hbf & Süd", q.one("name_sf"))
        assertFalse(url.contains(" "))
        assertEquals(listOf("9", "10.2.11.46"), q["version"])
        // coordinates as longitude:latitude:map
        assertEquals("7.0114:51.4563:MRCV", query(StopFinderRequestGenerator.fromCoordinate(Coordinate(51.4563, 7.0114)).request(localEfa)).one("name_sf"))

        // a template's settings are copied, its request ID is not
        val template = DepartureRequestGenerator().apply { language = "en"; requestID = "r1"; limit = 3 }
        val copy = query(DepartureRequestGenerator.fromDefault(markt, template).request(localEfa))
        assertEquals(listOf("en", "3", null), listOf("language", "limit", "requestID").map { copy.one(it) })

        // dates and times in the EFA's time zone
        val utc = EFA("local", "http", "127.0.0.1", "/efa").apply { timeZone = "UTC" }
        val times = listOf(localEfa, utc).map { query(TripRequestGenerator(listOf(markt, bahnhof), monday - 9 * 3600).request(it)) }
        assertEquals(listOf("20240506" to "0115", "20240505" to "2315"), times.map { it.one("itdDate") to it.one("itdTime") })
    }

    @Test
    fun urlFromEfa() {
        val stopFinder = StopFinderRequestGenerator.fromTextSearch("Markt")
        assertTrue(stopFinder.request(EFA("k", "HTTPS", "efa.example", "/api/v1", 8443, "u s", "p@ss"))
            .startsWith("https://u%20s:p%40ss@efa.example:8443/api/v1/XML_STOPFINDER_REQUEST?"))
        // the protocol's own port and port 0 are left out, as is a password without a user
        assertTrue(stopFinder.request(EFA("k", "https", "efa.example", "/efa", 443, null, "p"))
            .startsWith("https://efa.example/efa/XML_STOPFINDER_REQUEST?"))
        assertTrue(stopFinder.request(EFA("k", "http", "127.0.0.1", "", 0)).startsWith("http://127.0.0.1/XML_STOPFINDER_REQUEST?"))
        // a URL without a query keeps its path
        assertEquals("http://127.0.0.1/efa/XML_STOPFINDER_REQUEST", URLBuilder.FromEfa(EFA("k", "http", "127.0.0.1", "/efa", 0), "XML_STOPFINDER_REQUEST").buildString())
    }

    @Test
    fun serializers() {
        val coords = Json.decodeFromString(ListSerializer(EFACoord.serializer()), """[[51.4512,7.0135],[51.4563,7.0114,{"z":-2.0}]]""")
        assertEquals(listOf(Coordinate(51.4512, 7.0135), Coordinate(51.4563, 7.0114)), coords.map { it.coord })
        assertEquals(listOf(null, -2.0), coords.map { it.z })
        assertEquals("""[[51.4512,7.0135],[51.4563,7.0114,{"z":-2.0}]]""", Json.encodeToString(ListSerializer(EFACoord.serializer()), coords))

        // ISO dates: Z and +hh:mm offsets name the same instant
        val events = DepartureRequestResponse.parse("""{"stopEvents":[
            {"location":{},"transportation":{},"departureTimePlanned":"2024-05-06T08:15:00Z"},
            {"location":{},"transportation":{},"departureTimePlanned":"2024-05-06T10:15:00+02:00"},
            {"location":{},"transportation":{},"departureTimePlanned":"2024-05-06T08:15:00+0000"}]}""")!!.stopEvents
        assertEquals(listOf(monday, monday, monday), events.map { it.departureTimePlanned })

        // a location written as JSON leaves out what is at its default, and reads back the same
        val location = Location(id = "de:05999:1002", name = "Vellin, Markt", type = "stop").apply { coord = Coordinate(51.4563, 7.0114); departureTimePlanned = monday }
        val json = location.toJson()
        assertFalse(json.contains("matchQuality"))
        val back = Location.fromJson(json)!!
        assertEquals(listOf(location.id, location.name, location.type), listOf(back.id, back.name, back.type))
        assertEquals(location.coord to location.departureTimePlanned, back.coord to back.departureTimePlanned)
    }

    @Test
    fun malformedAnswers() {
        // not JSON, a missing required field, a bad date, systemMessages as an object: null, not an exception
        assertNull(StopFinderRequestResponse.parse("<itdRequest/>"))
        assertNull(DepartureRequestResponse.parse("""{"stopEvents":[{"location":{},"transportation":{}}]}"""))
        assertNull(DepartureRequestResponse.parse("""{"stopEvents":[{"location":{},"transportation":{},"departureTimePlanned":"tomorrow"}]}"""))
        assertNull(TripRequestResponse.parse("""{"systemMessages":{"code":-8011}}"""))
        assertNull(TripRequestResponse.parse(null))
        // the EFA error shape is read, not refused
        val error = StopFinderRequestResponse.parse("""{"error":{"message":"unknown request","versions":{"controller":"10.2.11.46"}}}""")!!
        assertEquals("unknown request" to "10.2.11.46", error.error!!.message to error.error!!.versions!!.controller)
        assertEquals(0, error.locations.size)
    }
}
