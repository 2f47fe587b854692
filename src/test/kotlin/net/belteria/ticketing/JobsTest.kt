package net.belteria.ticketing

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** One short run per job of the ticket manager, against the stand-in backends. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JobsTest : Backends() {

    @Test
    fun loginLogout() {
        assertFalse(manager.isLoggedIn())
        manager.login("token-a", 3600)
        assertTrue(manager.isLoggedIn())
        manager.logout()
        assertFalse(manager.isLoggedIn())
    }

    @Test
    fun productLists() {
        // not yet valid (VRR-FUTURE) and expired (VRR-OLD) are left out; an unknown tariff (XYZ) gets no options
        val direct = products()
        assertEquals(listOf("VRR-EZ", "VRR-SCHUELER", "AAC-EZ", "NRW-EZ", "WTB-EZ", "VRS-EZ", "XYZ-EZ"), direct.map { it.efaId })
        assertTrue(direct.last().configurableOptions.isEmpty())
        assertTrue(direct.first().configurableOptions.isNotEmpty())
        val trip: List<Product> = await { done ->
            manager.tripResultsProductListListener = { done(it) }
            manager.getTripResultsProductList()
        }
        assertEquals(listOf("VRR-EZ", "NRW-EZ"), trip.map { it.efaId })
        val external = runBlocking { manager.getExternalProductList() }
        assertEquals(null, external.second)
    }
}
