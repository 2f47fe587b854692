package net.belteria.tracking

import android.app.Application
import net.belteria.common.geo.Coordinate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackingJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun nearbyStopsComeFromTheStopDataNearestFirst() {
        ControllerFactory.setConsoleLoggingEnabled(true)
        net.belteria.common.logger.Configuration.logLevel = net.belteria.common.logger.LoggingLevel.TRACE
        val controller = ControllerFactory.create(app)
        val stops = controller.getNearbyStops(Coordinate(51.45100, 7.01300))
        assertEquals(listOf("de:05113:9289:1:1", "de:05113:9001:1:1"), stops.map { it.id })
    }
}
