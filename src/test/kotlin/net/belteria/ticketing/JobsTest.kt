/*
 * Runs each job of TicketManager once, using the setup and helpers of Backends. Before every test,
 * local EFA, shop, personalization and product list servers are started, and the manager is logged
 * out with its cart and voucher cleared. Most jobs report through listener properties. A test
 * therefore sets the listener and starts the job inside await, which runs the main looper until
 * the first value reaches the callback. A few jobs are suspend functions and are called with
 * runBlocking instead. Helpers such as buyTicket, storedTickets and validate chain several jobs,
 * so one test can cover buying, listing, barcodes and offline storage in a row.
 */
package net.belteria.ticketing

import android.app.Application
import kotlinx.coroutines.runBlocking
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.DateTime
import net.belteria.ticketing.data.DefaultProductDataForm
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload
import net.belteria.ticketing.data.shop.CreateCiBoOrderResult
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.extension.searchForProductOption
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Instant

/** One short run per job of the ticket manager, against the stand-in backends. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JobsTest : Backends() {

    @Test
    fun loginLogout() {
        // Holds from the start only because startBackends calls logout before every test.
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
        // List equality checks order as well as content. Of the products the server offers, only
        // the ones shown here reach the direct list.
        assertEquals(listOf("VRR-EZ", "VRR-SCHUELER", "AACEZ", "NRWEZ", "WTBEZ", "VRSEZ", "XYZ-EZ"), direct.map { it.efaId })
        // The last product, with the unknown tariff, has no configurable options. The first has
        // some.
        assertTrue(direct.last().configurableOptions.isEmpty())
        assertTrue(direct.first().configurableOptions.isNotEmpty())
        // The trip result list has its own listener and job. It is a different, reordered subset
        // of the direct list.
        val trip: List<Product> = await { done ->
            manager.tripResultsProductListListener = { done(it) }
            manager.getTripResultsProductList()
        }
        assertEquals(listOf("VRR-EZ", "NRWEZ", "AACEZ", "WTBEZ"), trip.map { it.efaId })
        // The suspend variant returns a pair whose second part is the error, so null here means
        // the call succeeded.
        val external = runBlocking { manager.getExternalProductList() }
        assertEquals(null, external.second)
    }

    @Test
    fun cartAndVoucher() {
        val product = products().first()
        // Adding and then removing the only item leaves the cart empty. The product is then added
        // again, so the closing clearShoppingCart has an item to remove.
        manager.addProductToShoppingCart(product)
        val item = manager.shoppingCart.getShoppingCartItems().single()
        manager.removeItemFromShoppingCart(item)
        assertTrue(manager.shoppingCart.isEmpty())
        manager.addProductToShoppingCart(product)

        // The voucher with a used price equal to its total is the one the manager reports as
        // redeemed.
        shop.addVoucher("GOOD", totalPrice = 10.0)
        shop.addVoucher("USED", totalPrice = 10.0, usedPrice = 10.0)
        // Validating a voucher both reports it to the listener and stores it on the cart.
        val good: Voucher = await { done -> manager.voucherStatusListener = { done(it) }; manager.validateVoucher("GOOD") }
        assertEquals("GOOD", manager.shoppingCart.voucher?.voucherNumber)
        assertFalse(good.redeemed)
        val used: Voucher = await { done -> manager.voucherStatusListener = { done(it) }; manager.validateVoucher("USED") }
        assertTrue(used.redeemed)
        assertEquals(null, manager.shoppingCart.voucher) // a redeemed voucher is not kept
        // Only the error listener completes this await. If the unknown voucher were reported to
        // voucherStatusListener instead, that would complete an earlier, finished future, and this
        // await would fail after its 20-second wait.
        val unknown: BelteriaError = await { done -> manager.voucherStatusError = { done(it) }; manager.validateVoucher("NONE") }
        assertTrue(unknown.code != 0) // an unknown voucher (404) reaches the error listener

        manager.clearShoppingCart()
        assertTrue(manager.shoppingCart.isEmpty())
    }

    @Test
    fun logoutClearsStoredTickets() {
        // Leaves one ticket in the offline store.
        buyTicket()
        manager.logout()
        manager.login("token-a", 3600)
        // storedTickets stops the shop, so the manager falls back to its offline store. The store
        // is empty after logging in again, which shows that logout cleared it.
        assertEquals(emptyList<MyTicket>(), storedTickets())
    }

    @Test
    fun validation() {
        // each validator through its EFA requests: the stop's zones (VRR), the ticket products (VRS), the relation's details (NRW)
        for ((efaId, child) in listOf("VRR-EZ" to "VRR-EZ-B 353B", "VRSEZ" to "VRSEZ-B 354", "NRWEZ" to "NRWEZ NRW-A-1")) {
            // The cast fails the test if validation answers with a BelteriaError instead of a
            // ValidationResult.
            val r = validate(choose(product(efaId), level = "B")) as ValidationResult
            assertTrue(efaId, r.isPurchasable)
            assertEquals(efaId, child, r.product.activeChildProduct?.let { "${it.efaId} ${it.areaNumber}" })
        }
        // AVV: the origin and destination tariff areas offered, then the chosen ones' child; WTB: the ticket types, then the chosen one's details
        val aac = (validate(relations(choose(product("AACEZ"), level = "B"))) as ValidationResult).product
        assertEquals("AACEZ-B" to "355", aac.activeChildProduct?.let { it.efaId to it.areaNumber })
        // The order built from the product carries the chosen origin area as zone and the
        // destination area as targetZone.
        assertEquals("354" to "355", aac.generateOrder().let { it.zone to it.targetZone })
        val wtb = choose(product("WTBEZ"))
        // The first validation only offers the ticket types.
        val types = (validate(wtb) as ValidationResult).product.searchForProductOption("RelationId", "TicketType") as RelationIdTicketTypeProductionOption
        assertEquals(listOf("WTBEZ-A", "WTBEZ-B"), types.availableDataList.map { it.id })
        // Picking the second type and validating again yields that child and its gross price.
        types.actualData = types.availableDataList[1]
        val r = validate(wtb) as ValidationResult
        assertEquals("WTBEZ-B" to 6.9, r.product.activeChildProduct?.efaId to r.product.mainTicketDetail?.priceBrutto)

        // product data forms (against the trip result list), with the direct list already loaded
        val form = DefaultProductDataForm(priceLevel = "A", efaId = "VRR-EZ-A", tariff = "VRR", validFrom = "2030-01-01T10:00:00Z",
            originStop = TicketStop("de:05999:1001", "Vellin"), price = 3.2)
        val good: Pair<Product?, BelteriaError?> = await { done ->
            manager.productDataFormValidationListener = { p, e -> done(p to e) }
            manager.validateProductDataForm(form)
        }
        assertEquals("VRR-EZ-A", good.first?.selectedChild?.efaId)
        val empty: Pair<Product?, BelteriaError?> = await { done ->
            manager.productDataFormValidationListener = { p, e -> done(p to e) }
            manager.validateProductDataForm(form.copy(priceLevel = ""))
        }
        // An empty price level is not thrown; it comes back as the error half of the listener's
        // pair.
        assertEquals(ProductDataFormErrorCodes.EmptyPriceLevel.code, empty.second?.code)
        // AVV, WTB, NRW: a form's ticket "product-child" finds its product
        for ((efaId, tariff, area) in listOf(Triple("AACEZ-B", "AAC", "355"), Triple("WTBEZ-A", "WTB", "353A"), Triple("NRWEZ-A", "NRW", "NRW-A-1"))) {
            // The price level is the id's last character, for example "AACEZ-B" gives "B".
            val other = form.copy(efaId = efaId, tariff = tariff, areaNumber = area, priceLevel = efaId.takeLast(1))
            val found: Pair<Product?, BelteriaError?> = await { done ->
                manager.productDataFormValidationListener = { p, e -> done(p to e) }
                manager.validateProductDataForm(other)
            }
            // The parent id is the child id without its two-character suffix, for example
            // "NRWEZ-A".dropLast(2) = "NRWEZ".
            assertEquals(efaId.dropLast(2) to efaId, found.first?.efaId to found.first?.activeChildProduct?.efaId)
            assertTrue(efaId, manager.isFromTripResultPurchasable(other))
        }
        assertTrue(manager.isDirectlyPurchasable(form) && manager.isFromTripResultPurchasable(form))
        // Only efaId is changed, so any difference from the result above comes from which list
        // holds that id.
        val school = form.copy(efaId = "VRR-SCHUELER-A") // in the direct list only
        assertTrue(manager.isDirectlyPurchasable(school))
        assertFalse(manager.isFromTripResultPurchasable(school))

        // a product again from a bought ticket and from a credit
        val ticket = buyTicket().single()
        val again: Pair<Product?, BelteriaError?> = await { done ->
            manager.productFromMyTicket = { p, e -> done(p to e) }
            manager.getProductFromMyTicket(ticket)
        }
        assertEquals("VRR-EZ", again.first?.efaId)
        // The rebuilt product takes its start stop from the bought ticket.
        assertEquals("de:05999:1001", (again.first?.searchForProductOption("StartStop") as StartStopProductOption).actualData?.id)
        // Two of the ten uses are spent, so credit remains. The rebuilt product's only child is
        // the credit's ticket id.
        val credit = CreditMyTicket(allowedQuota = 10, usedQuota = 2, ticketId = "VRR-EZ-B", ticketClass = "VRR-EZ", priceLevel = "B", tariff = "VRR")
        val fromCredit: Pair<Product?, BelteriaError?> = await { done ->
            manager.productFromCreditListener = { p, e -> done(p to e) }
            manager.getProductFromCredit(credit)
        }
        assertEquals(listOf("VRR-EZ-B"), fromCredit.first?.childProducts?.map { it.efaId })
    }

    @Test
    fun purchase() {
        val ticket = buyTicket().single()
        // not paid before the shop has it paid: RedirectUrl given, cart kept; once paid, the result empties the cart
        assertTrue(manager.shoppingCart.isEmpty())
        val listed: List<OrderResult> = await { done ->
            manager.purchasedTicketsListener = { done(it) }
            manager.getPurchasedTickets(DateTime(0.0), DateTime(), 0, 10)
        }
        // MyTicket holds the order id as a string, while OrderResult holds a number, hence
        // toString.
        assertEquals(ticket.orderId, listed.single().id.toString())
        val id = ticket.orderTicketDetailId.toLong()
        // barcode answers String on success or BelteriaError on failure, so the cast fails the
        // test on an error.
        val code = barcode(id) as String
        assertTrue(code.isNotEmpty())
        val ciBo: Pair<CreateCiBoOrderResult, BelteriaError?> = await { done ->
            manager.createCiBoOrderListener = { r, e -> done(r to e) }
            manager.sendCreateCiBoOrderPayload(CreateCiBoOrderPayload("false", "", "subject-1", "app"))
        }
        // The order is not paid, so a redirect URL comes back and no error is reported.
        assertTrue(ciBo.second == null && ciBo.first.redirectUrl!!.isNotEmpty()) // unpaid
        shop.stop()
        // With the shop stopped, the barcode must come from local storage and equal the one
        // fetched online.
        assertEquals(code, barcode(id))

    }

    @Test
    fun personalization() {
        manager.login("token-a", 3600)
        val vrr = product("VRR-EZ")
        // These suspend calls return a pair whose first part is the product. The favourite flag is
        // set after adding and cleared after deleting.
        assertEquals(true, runBlocking { manager.addFavouriteProduct(vrr, 7) }.first?.isFavourite)
        assertEquals(listOf("VRR-EZ"), runBlocking { manager.getFavouriteProducts() }.first?.map { it.efaId })
        assertEquals(false, runBlocking { manager.deleteFavouriteProduct(vrr) }.first?.isFavourite)
        assertEquals(emptyList<Product>(), runBlocking { manager.getFavouriteProducts() }.first)

        val saved: ExternalMyTicket = await { done ->
            manager.saveExternalProductListener = { t, e -> done(t ?: throw AssertionError(e?.toJson())) }
            manager.saveExternalProduct((validate(choose(vrr)) as ValidationResult).product, 7)
        }
        fun external(): List<ExternalMyTicket>? = await { done ->
            manager.getExternalProductsListener = { t, _ -> done(t) }
            manager.getExternalProducts()
        }
        // The saved ticket's type is the child id, which ends in "-A" because choose defaults to
        // level A.
        assertEquals(listOf("VRR-EZ-A"), external()?.map { it.ticketType })
        val deleted: String? = await { done ->
            manager.deleteExternalProductListener = { id, _ -> done(id) }
            manager.deleteExternalProduct(saved.externalTicketId)
        }
        // The delete listener hands back the id it deleted.
        assertEquals(saved.externalTicketId, deleted)
        assertEquals(emptyList<ExternalMyTicket>(), external())

        // a school ticket needs a permit: uploaded, approved by the operator, then used by the VRR validation
        val school = product("VRR-SCHUELER")
        // Without an approved permit, the school ticket validates but is not purchasable.
        assertFalse((validate(choose(school)) as ValidationResult).isPurchasable)
        // The bytes include 0 and -1, and assertArrayEquals compares them one by one, so the
        // upload must keep every byte unchanged.
        val image = byteArrayOf(1, 2, 3, 0, -1)
        val ids: List<Long> = await { done -> manager.uploadPermitListener = { done(it) }; manager.uploadPermit(image) }
        assertArrayEquals(image, personalization.entitlementImage(ids.single()))
        // The entitlement is approved for 86_400 seconds from now and covers the VRR-SCHUELER
        // product.
        personalization.approveEntitlement(ids.single(), Instant.now().plusSeconds(86_400), listOf("VRR-SCHUELER"))
        // The product is fetched again after the approval, and the new validation now sees the
        // permit.
        assertTrue((validate(choose(product("VRR-SCHUELER"))) as ValidationResult).isPurchasable)
    }

    @Test
    fun offline() {
        val ticket = buyTicket().single()
        val code = barcode(ticket.orderTicketDetailId.toLong())
        // A new manager over the same app storage still reports the login, the bought ticket and
        // its barcode.
        manager = newManager()
        assertTrue(manager.isLoggedIn())
        assertEquals(listOf(ticket.orderId), storedTickets().map { it.orderId })
        assertEquals(code, barcode(ticket.orderTicketDetailId.toLong()))
        // A manager can be made without a shop backend too.
        assertTrue(VRRTicketManager(shopBackend = null, efaBackend = null, personalizationBackend = null).isLoggedIn())
    }
}
