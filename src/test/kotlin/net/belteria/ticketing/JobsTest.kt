package net.belteria.ticketing

import android.app.Application
import kotlinx.coroutines.runBlocking
import net.belteria.common.error.BelteriaError
import net.belteria.ticketing.data.shop.Voucher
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

    @Test
    fun cartAndVoucher() {
        val product = products().first()
        manager.addProductToShoppingCart(product)
        val item = manager.shoppingCart.getShoppingCartItems().single()
        manager.removeItemFromShoppingCart(item)
        assertTrue(manager.shoppingCart.isEmpty())
        manager.addProductToShoppingCart(product)

        shop.addVoucher("GOOD", totalPrice = 10.0)
        shop.addVoucher("USED", totalPrice = 10.0, usedPrice = 10.0)
        val good: Voucher = await { done -> manager.voucherStatusListener = { done(it) }; manager.validateVoucher("GOOD") }
        assertEquals("GOOD", manager.shoppingCart.voucher?.voucherNumber)
        assertFalse(good.redeemed)
        val used: Voucher = await { done -> manager.voucherStatusListener = { done(it) }; manager.validateVoucher("USED") }
        assertTrue(used.redeemed)
        assertEquals(null, manager.shoppingCart.voucher) // a redeemed voucher is not kept
        val unknown: BelteriaError = await { done -> manager.voucherStatusError = { done(it) }; manager.validateVoucher("NONE") }
        assertTrue(unknown.code != 0) // an unknown voucher (404) reaches the error listener

        manager.clearShoppingCart()
        assertTrue(manager.shoppingCart.isEmpty())
    }
}
