package net.belteria.ticketing

import android.app.Application
import android.os.Looper
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.DateTime
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.data.shop.CreateOrderRequestResult
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.extension.searchForProductOption
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.EfaServer
import server.PersonalizationServer
import server.ProductListServer
import server.ShopServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The stand-in backends on 127.0.0.1 and a manager from [TicketManagerFactory] pointed at them. */
abstract class Backends {
    lateinit var efa: EfaServer
    lateinit var shop: ShopServer
    lateinit var personalization: PersonalizationServer
    lateinit var lists: ProductListServer
    lateinit var manager: TicketManager

    @Before
    fun startBackends() {
        efa = EfaServer().start()
        shop = ShopServer().start()
        personalization = PersonalizationServer().start()
        lists = ProductListServer().start()
        manager = newManager()
        manager.logout()
        manager.clearShoppingCart()
        manager.clearVoucher()
    }

    @After
    fun stopBackends() {
        efa.stop(); shop.stop(); personalization.stop(); lists.stop()
    }

    fun newManager(efaPath: String = efa.path): TicketManager = TicketManagerFactory.create(
        "key",
        PersonalizationBackend("local", personalization.baseAddress),
        ShopBackend("local", shop.baseAddress, shop.voucherDir, shop.shopDir),
        EfaBackend("local", "http", "127.0.0.1", efaPath, efa.port),
        lists.url("dv.json"),
        lists.url("na.json"),
        RuntimeEnvironment.getApplication() as Application,
    )

    /** Runs [start] and waits for the first value handed to the callback it registers. */
    fun <T> await(start: (complete: (T) -> Unit) -> Unit): T {
        val f = CompletableFuture<T>()
        start { f.complete(it) }
        // Listeners may be posted to the main looper, which is this thread: run it while waiting.
        val until = System.currentTimeMillis() + 20_000
        while (!f.isDone && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return f.get(0, TimeUnit.SECONDS)
    }

    fun products(): List<Product> = await { done ->
        manager.productListListener = { done(it) }
        manager.productListError = { throw AssertionError(it.toJson()) }
        manager.getProductList()
    }

    fun product(efaId: String): Product = products().first { it.efaId == efaId }

    /** Sets the price level, start stop and date of [p] where it has these options. */
    fun choose(p: Product, level: String = "A", stop: String = "de:05999:1001", date: DateTime = DateTime()): Product = p.apply {
        (searchForProductOption("PriceLevel") as? PriceLevelProductionOption)?.actualData = PriceLevel(level)
        (searchForProductOption("StartStop") as? StartStopProductOption)?.actualData = TicketStop(stop, "Vellin")
        (searchForProductOption("DateTime") as? DateTimeProductOption)?.actualData = date
    }

    /**
     * Picks what the first validation offers: AVV's origin then destination tariff area, WTB's
     * ticket type (the first of each).
     */
    fun relations(p: Product): Product = p.apply {
        (searchForProductOption("RelationId", "TicketType") as? RelationIdTicketTypeProductionOption)?.let {
            validate(p)
            it.actualData = it.availableDataList.first()
        }
        val areas = searchForProductOption("RelationId", "TariffArea") as? RelationIdTariffAreaProductOption ?: return@apply
        validate(p)
        areas.actualData = areas.availableOriginDataList.take(1)
        validate(p)
        areas.actualData = areas.actualData!! + areas.availableDestinationDataList.take(1)
    }

    /** validateProduct's answer: a [ValidationResult] or a [BelteriaError]. */
    fun validate(p: Product, direct: Boolean = true): Any = await { done ->
        manager.productValidationResultListener = { done(it) }
        manager.productValidationErrorListener = { done(it) }
        manager.validateProduct(p, direct)
    }

    /** The tickets stored offline, as getPurchasedTickets hands them on when the shop can't be reached. */
    fun storedTickets(): List<MyTicket> {
        shop.stop()
        return await { done ->
            manager.myTicketsListener = { t, e -> if (e != null) done(t) }
            manager.getPurchasedTickets(DateTime(0.0), DateTime(), 0, 10)
        }
    }

    fun barcode(id: Long): Any = await { done ->
        manager.qrCodeListener = { done(it) }
        manager.qrCodeError = { done(it) }
        manager.getTicketBarcode(id)
    }

    /** Buys a validated VRR-EZ for [date]: unpaid order, paid by the shop, then its result sent; the stored tickets. */
    fun buyTicket(date: DateTime = DateTime()): List<MyTicket> {
        manager.login("token-a", 3600)
        val p = (validate(choose(product("VRR-EZ"), date = date)) as ValidationResult).product
        manager.addProductToShoppingCart(p)
        val created: CreateOrderRequestResult = await { done ->
            manager.createOrderListener = { done(it) }
            manager.createOrderError = { throw AssertionError(it.toJson()) }
            manager.purchaseShoppingCart()
        }
        assertTrue(created.redirectUrl.isNotEmpty() && !manager.shoppingCart.isEmpty()) // unpaid: payment pending, cart kept
        val orderId = created.myTickets.single().orderId.toLong()
        shop.markPaid(orderId)
        val (tickets, error) = await<Pair<List<MyTicket>, BelteriaError?>> { done ->
            manager.createOrderResultListener = { t, e -> done(t to e) }
            manager.sendCreateOrderResultPayload(CreateOrderResultPayload("false", shop.paymentIdOf(orderId)!!))
        }
        assertEquals(null, error)
        return tickets
    }
}
