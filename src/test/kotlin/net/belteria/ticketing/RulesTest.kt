/*
 * Checks the rules that the TicketManager jobs depend on, using the servers and helpers of
 * Backends. The tests cover option and date limits in validation, price levels and passenger
 * counts, form errors, voucher and credit limits, and rebuilding a product from a credit or a
 * ticket. They also cover how backend errors reach the listeners, and how expired tickets leave
 * the offline store. Each check builds a product or form that differs from a good one in a single
 * field, then reads the outcome as a ValidationResult, an error code or a stored list.
 */
package net.belteria.ticketing

import android.app.Application
import kotlinx.coroutines.runBlocking
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.DateTime
import net.belteria.ticketing.data.DefaultProductDataForm
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.data.shop.CreateOrderRequestResult
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.add
import net.belteria.ticketing.extension.searchForProductOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone

/** The rules the jobs rest on, against the stand-in backends. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RulesTest : Backends() {

    /**
     * The cast fails the test if validation answers with a BelteriaError, so false here means a
     * ValidationResult that is not purchasable.
     */
    private fun purchasable(p: Product): Boolean = (validate(p) as ValidationResult).isPurchasable

    @Test
    fun optionRulesAndDateLimits() {
        // every validator: a date within the 14 days of presale, not before today nor after; a start stop is required
        for (id in listOf("VRR-EZ", "AACEZ", "NRWEZ", "WTBEZ", "VRSEZ")) {
            // For products without relation options, relations changes nothing. For the others, it
            // fills in the areas or ticket type so that only the date decides.
            assertTrue(id, purchasable(relations(choose(product(id), date = DateTime().add(13)))))
            // 13 days ahead passes while 15 and -1 fail, so the limit lies between 13 and 15. Day
            // 14 itself is not checked.
            assertFalse(id, purchasable(relations(choose(product(id), date = DateTime().add(15)))))
            assertFalse(id, purchasable(relations(choose(product(id), date = DateTime().add(-1)))))
            // An empty stop id still gives a ValidationResult, just not a purchasable one.
            assertFalse(id, purchasable(relations(choose(product(id), stop = ""))))
        }
    }

    @Test
    fun priceLevelsAndPassengerCounts() {
        // the stop has no zone of price level C
        assertEquals(TicketingErrorCodes.NotValidStop.code, (validate(choose(product("VRR-EZ"), level = "C")) as BelteriaError).code)
        val twoPassengers = choose(product("VRR-EZ"))
        (twoPassengers.searchForProductOption("PassengerCount") as PassengerCountProductOption).actualData = 2
        assertFalse(purchasable(twoPassengers))
    }

    @Test
    fun productDataFormErrors() {
        // Each check below copies this form with exactly one field changed, so the error code
        // names that field.
        val good = DefaultProductDataForm(priceLevel = "A", efaId = "VRR-EZ-A", tariff = "VRR", validFrom = "2030-01-01T10:00:00Z",
            originStop = TicketStop("de:05999:1001", "Vellin"))
        // Returns only the error code, or null when the form was accepted.
        fun error(form: DefaultProductDataForm): Int? = await<Pair<Product?, BelteriaError?>> { done ->
            manager.productDataFormValidationListener = { p, e -> done(p to e) }
            manager.validateProductDataForm(form)
        }.second?.code
        assertEquals(ProductDataFormErrorCodes.NotValidEfaId.code, error(good.copy(efaId = "")))
        assertEquals(ProductDataFormErrorCodes.NoMatchingProduct.code, error(good.copy(efaId = "AAA")))
        assertEquals(ProductDataFormErrorCodes.NotValidTariff.code, error(good.copy(tariff = "XYZ")))
        assertEquals(ProductDataFormErrorCodes.UseQuotaIsLessThanOne.code, error(good.copy(useQuota = 0)))
        assertEquals(ProductDataFormErrorCodes.EmptyValidFromDate.code, error(good.copy(validFrom = "")))
    }

    @Test
    fun voucherAndCreditLimits() {
        // a voucher that covers the order pays it: no payment page, cart emptied, tickets stored
        manager.login("token-a", 3600)
        // The voucher's total of 10.0 covers the order. It is validated before the product is
        // added, and it stays on the cart.
        shop.addVoucher("FULL", totalPrice = 10.0)
        await<Voucher> { done -> manager.voucherStatusListener = { done(it) }; manager.validateVoucher("FULL") }
        manager.addProductToShoppingCart((validate(choose(product("VRR-EZ"))) as ValidationResult).product)
        val paid: CreateOrderRequestResult = await { done -> manager.createOrderListener = { done(it) }; manager.purchaseShoppingCart() }
        // An empty redirect URL means no payment page is needed.
        assertEquals("", paid.redirectUrl)
        assertTrue(manager.shoppingCart.isEmpty())
        // storedTickets stops the shop, so these order ids come from the offline store.
        assertEquals(paid.myTickets.map { it.orderId }, storedTickets().map { it.orderId })

        fun fromCredit(c: CreditMyTicket): Int? = await<Pair<Product?, BelteriaError?>> { done ->
            manager.productFromCreditListener = { p, e -> done(p to e) }
            manager.getProductFromCredit(c)
        }.second?.code
        val credit = CreditMyTicket(allowedQuota = 10, usedQuota = 10, ticketId = "VRR-EZ-A", ticketClass = "VRR-EZ", priceLevel = "A", tariff = "VRR")
        // When used equals allowed, 10 of 10, the credit is refused. At 9 of 10 it passes with no
        // error.
        assertEquals(TicketingErrorCodes.NotEnoughCredit.code, fromCredit(credit))
        assertEquals(null, fromCredit(credit.copy(usedQuota = 9)))
        assertEquals(ProductDataFormErrorCodes.NotValidTariff.code, fromCredit(credit.copy(tariff = "XYZ")))
    }

    @Test
    fun buyingAgainFromACreditAndFromATicket() {
        // Loads the direct list first, because rebuilt products are matched against it.
        products() // buying again matches against the direct list
        fun fromCredit(c: CreditMyTicket): Pair<Product?, BelteriaError?> = await { done ->
            manager.productFromCreditListener = { p, e -> done(p to e) }
            manager.getProductFromCredit(c)
        }
        fun fromTicket(t: PurchasedMyTicket): Pair<Product?, BelteriaError?> = await { done ->
            manager.productFromMyTicket = { p, e -> done(p to e) }
            manager.getProductFromMyTicket(t)
        }
        // tariff, ticket class, ticket id (AVV finds a ticket by its product's own id, NRW and VRS by the part before the first '-'), the children of level B
        for ((ids, children) in listOf(
            Triple("AAC", "AACEZ", "AACEZ") to listOf("AACEZ-B"),
            Triple("NRW", "NRWEZ", "NRWEZ") to listOf("NRWEZ-A", "NRWEZ-B"),
            Triple("VRS", "VRSEZ", "VRSEZ-B") to listOf("VRSEZ-B"),
        )) {
            val (tariff, ticketClass, ticketId) = ids
            // The credit and the ticket share the same tariff, class and id, so both paths must
            // give the same product.
            val credit = CreditMyTicket(allowedQuota = 10, usedQuota = 2, ticketId = ticketId, ticketClass = ticketClass, priceLevel = "B", tariff = tariff)
            val ticket = PurchasedMyTicket(ticketId = ticketId, ticketClass = ticketClass, priceLevel = "B", tariff = tariff, origin = "de:05999:1001", originName = "Vellin")
            // Both results must have no error, the class as their id, the listed children and
            // level B.
            for ((product, error) in listOf(fromCredit(credit), fromTicket(ticket))) {
                assertEquals(tariff, null, error)
                assertEquals(tariff, ticketClass, product!!.efaId)
                assertEquals(tariff, children, product.childProducts.map { it.efaId })
                assertEquals(tariff, "B", (product.searchForProductOption("PriceLevel") as PriceLevelProductionOption).actualData?.value)
            }
            // Only the ticket carries an origin, which becomes the start stop.
            assertEquals(tariff, "de:05999:1001", (fromTicket(ticket).first!!.searchForProductOption("StartStop") as StartStopProductOption).actualData?.id)
            // An empty ticket id and an unknown ticket class give different error codes.
            assertEquals(tariff, ProductDataFormErrorCodes.NotValidEfaId.code, fromCredit(credit.copy(ticketId = "")).second?.code)
            assertEquals(tariff, ProductDataFormErrorCodes.NoMatchingProduct.code, fromCredit(credit.copy(ticketClass = "NONE")).second?.code)
            assertEquals(tariff, ProductDataFormErrorCodes.NoMatchingProduct.code, fromTicket(ticket.copy(ticketClass = "NONE")).second?.code)
        }
    }

    @Test
    fun backendErrors() {
        manager.login("token-a", 3600)
        // shop: "no orders found" is an empty list, a barcode of an unknown ticket an error
        val none: List<OrderResult> = await { done ->
            manager.purchasedTicketsListener = { done(it) }
            manager.purchasedTicketsError = { throw AssertionError(it.toJson()) }
            manager.getPurchasedTickets(DateTime(0.0), DateTime(), 0, 10)
        }
        assertTrue(none.isEmpty())
        // 12345 is an id that no test creates.
        assertEquals(TicketingErrorCodes.NoTicketAvailableWithTheID.code, (barcode(12345) as BelteriaError).code)
        // shop: the result of an order not paid yet is refused, nothing stored, cart kept
        manager.addProductToShoppingCart((validate(choose(product("VRR-EZ"))) as ValidationResult).product)
        val created: CreateOrderRequestResult = await { done -> manager.createOrderListener = { done(it) }; manager.purchaseShoppingCart() }
        val (tickets, error) = await<Pair<List<MyTicket>, BelteriaError?>> { done ->
            manager.createOrderResultListener = { t, e -> done(t to e) }
            // The order was never marked paid, so the shop refuses its result.
            manager.sendCreateOrderResultPayload(CreateOrderResultPayload("false", shop.paymentIdOf(created.myTickets[0].orderId.toLong())!!))
        }
        assertTrue(error != null && tickets.isEmpty() && !manager.shoppingCart.isEmpty())
        // personalization: deleting a saved product that isn't there
        val deleted: Pair<String?, BelteriaError?> = await { done ->
            manager.deleteExternalProductListener = { id, e -> done(id to e) }
            manager.deleteExternalProduct("999")
        }
        // The shop's 404 for an unknown saved product reaches the listener as its error code.
        assertEquals(404, deleted.second?.code)
        // EFA: a path the server doesn't serve
        val p = choose(product("VRSEZ"))
        manager = newManager(efaPath = "/none")
        // The EFA server's 404 for an unserved path becomes the validation error's code.
        assertEquals(404, (validate(p) as BelteriaError).code)
    }

    @Test
    fun expiredTicketsLeaveTheOfflineStore() {
        // Bought for the start of today where it is noon now: its 90 minutes of validity have passed.
        val zone = TimeZone.getDefault()
        // Sets the offset to 12 minus the current UTC hour, so the local hour is 12. For example,
        // at 15:xx UTC the offset is -3, giving 12:xx. UTC hours 0 to 23 give offsets from 12 to
        // -11, which are valid.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).hour)))
        try {
            // Hour and minute 0 is the start of today in the changed zone, 12 hours before now.
            val id = buyTicket(DateTime(hour = 0, minute = 0)).single().orderTicketDetailId.toLong()
            // The barcode is still available from the manager that bought the ticket.
            assertTrue(barcode(id) is String)
            manager = newManager() // drops the expired ticket and its barcode
            assertEquals(emptyList<MyTicket>(), storedTickets())
            assertTrue(barcode(id) is BelteriaError)
        } finally {
            // Restores the default zone even if an assertion failed, so later tests in the same
            // JVM keep the real zone.
            TimeZone.setDefault(zone)
        }
    }
}
