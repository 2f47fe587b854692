package net.belteria.ticketing

import android.app.Application
import android.os.Looper
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend
import org.junit.After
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

    fun newManager(): TicketManager = TicketManagerFactory.create(
        "key",
        PersonalizationBackend("local", personalization.baseAddress),
        ShopBackend("local", shop.baseAddress, shop.voucherDir, shop.shopDir),
        EfaBackend("local", "http", "127.0.0.1", efa.path, efa.port),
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
}
