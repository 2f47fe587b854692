package net.belteria.efa

import android.app.Application
import kotlinx.coroutines.runBlocking
import net.belteria.common.geo.Coordinate
import net.belteria.efa.http.generator.StopFinderRequestGenerator
import net.belteria.efa.http.request.StopFinderRequest
import net.belteria.efa.model.EFA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.EfaServer

/** The stop finder over HTTP, against the local EFA server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StopFinderTest {
    /**
     * Recreated in start before every test and stopped in stop after it, so no test sees another
     * test's server or port.
     */
    private lateinit var server: EfaServer
    private lateinit var efa: EFA

    @Before
    fun start() {
        server = EfaServer().start()
        // Must follow the server start, because the path and port are read from the running
        // server.
        efa = EFA("local", "http", "127.0.0.1", server.path, server.port)
    }

    @After
    fun stop() = server.stop()

    /**
     * runBlocking waits for the request to finish on the test thread. The generator builds the URL
     * from efa, so this only works after start has run.
     */
    private fun find(generator: StopFinderRequestGenerator) =
        runBlocking { StopFinderRequest().run(fullUrl = generator.request(efa)) }

    @Test
    fun findsStopsByNameAndByCoordinate() {
        // single() fails the test unless the stop-only search yields exactly one location. data!!
        // fails if the call ended in an error instead of data.
        val markt = find(StopFinderRequestGenerator.fromTextSearch("markt", searchStop = true)).data!!.locations.single()
        assertEquals("de:05999:1002" to "Vellin, Markt", markt.id to markt.name)
        assertEquals(Coordinate(51.4563, 7.0114), markt.coord)
        assertTrue(markt.isBest)
        assertEquals("Vellin", markt.parent!!.name)
        val p = markt.properties!!
        assertEquals("20001002", p.stopId)
        assertEquals(listOf(4, 5), p.stopMeansList) // sent as "4,5"
        assertEquals(mapOf("vrx" to listOf("110")), p.stopTariffZones)
        assertEquals("Vellin, Markt", p.stopNameWithPlace)

        // type any also finds the place; its stops come after it
        val any = find(StopFinderRequestGenerator.fromTextSearch("Rosmar")).data!!.locations
        // The whole list is compared, so both the mix of types and their order are checked.
        assertEquals(listOf("locality", "stop", "stop", "stop"), any.map { it.type })

        val near = find(StopFinderRequestGenerator.fromCoordinate(Coordinate(51.4512, 7.0135), "WGS84[DD.ddddd]"))
            .data!!.locations
        // The ids must come back in this exact order, which matches the distances below rising
        // from 0.0 to 585.0 to 939.0.
        assertEquals(listOf("de:05999:1001", "de:05999:1002", "de:05999:1003"), near.map { it.id })
        assertEquals(listOf(0.0, 585.0, 939.0), near.map { it.properties!!.distance })
    }

    @Test
    fun noMatchIsEmptyAndServerErrorsAreReported() {
        val none = find(StopFinderRequestGenerator.fromTextSearch("Zzyzx"))
        // A search with no match still has data: an empty location list, not null, and no error.
        assertEquals(0, none.data!!.locations.size)
        assertNull(none.error())

        // A request the server runs but can't use: an error in systemMessages, the call itself succeeds.
        val bad = find(StopFinderRequestGenerator.fromCoordinate(Coordinate(51.4512, 7.0135), "NBWT"))
        // The server's complaint arrives as data, as type and code pairs in systemMessages, and
        // not as a failed call.
        assertEquals(listOf("error" to -8012), bad.data!!.systemMessages.map { it.type to it.code })
        assertNull(bad.error())

        // A request the server refuses: the EFA error shape with an HTTP error status.
        val refused = find(StopFinderRequestGenerator.fromTextSearch("Markt").apply { outputFormat = "XML" })
        assertNull(refused.data)
        // When the server refuses, data is null and error() carries the HTTP status as its code.
        assertEquals(400, refused.error()!!.code)
    }
}
