/*
 * Passes the host classes to the library and checks that each library call reaches them:
 * Controller as delegate, the handler classes as callbacks, ServiceNotificationBuilder,
 * NotificationReceiver and AndroidCiBoWebView. Every call is recorded as a line in
 * mono.android.Runtime.log of the form call, peer type name, method and arguments. The helpers cut
 * the log at the size taken in setUp and filter it by peer name. Setup matches the library tests:
 * backend, location permission, GPS and a controller in this process.
 */
package zennolia

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import net.belteria.cibo.CheckInData
import net.belteria.cibo.ControllerFactory
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.await
import net.belteria.cibo.hauptbahnhof
import net.belteria.cibo.jwt
import net.belteria.cibo.rathaus
import net.belteria.cibo.service.ForegroundService
import net.belteria.cibo.service.defaultServiceNotificationBuilder
import net.belteria.tracking.Devices
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.CiBoBackend

/** The app's CiBo wrappers bound to the library: each call reaches the host stand-in. */
@RunWith(RobolectricTestRunner::class)
class XamarinBridgeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val backend = CiBoBackend()
    /**
     * The log is shared across tests and never cleared, hence from.
     */
    private val log = mono.android.Runtime.log
    private var from = 0

    @Before
    fun setUp() {
        backend.start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        app.getSharedPreferences("net.belteria.cibo", Context.MODE_PRIVATE).edit().putBoolean("CreateNonServiceController", true).commit()
        // Everything logged before this test is ignored.
        from = log.size
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Method names with their arguments that the library sent to this peer during the test.
     */
    private fun calls(peer: String) = log.drop(from).filter { it.startsWith("call $peer ") }.map { it.removePrefix("call $peer ") }
    private fun called(peer: String, method: String) = calls(peer).any { it.startsWith("$method ") }

    @Test
    fun theDelegateForwardsEveryCall() {
        val peer = "CiBo.Android.Controller, CiBo.Android"
        // Controller serves as the library delegate; its calls are logged under the peer above.
        val controller = ControllerFactory.create("belteria", "app", backend.url, app, Controller())!!
        // Without a token this check-in fails with UserNotLoggedIn.
        controller.checkIn(CheckInData(hauptbahnhof, 1, 0, 0, 0, false))
        controller.setAccessToken(jwt(), 86_400)
        controller.checkIn(CheckInData(hauptbahnhof, 1, 0, 0, 0, false))
        await { called(peer, "n_onDidCheckIn") }
        // A token for another user during the trip gives NonMatchingProfileIdForActiveCheckIn.
        controller.setAccessToken(jwt(sub = "someone-else"), 86_400)
        // A mocked position ends the trip.
        await(each = { Devices.fix(rathaus.lat!!, rathaus.lon!!, mock = true) }) { called(peer, "n_onDidCheckOut") }
        // The trip has already ended, so this check-out fails.
        controller.checkOut(rathaus)
        controller.deleteAccessToken()

        // Entries are matched by prefix, with error codes in brackets.
        val expected = listOf(
            "n_onCheckInFailed [${ErrorCode.UserNotLoggedIn.code}]", "n_onDidLogin []", "n_onDidCheckIn",
            "n_onLoginFailed [${ErrorCode.NonMatchingProfileIdForActiveCheckIn.code}]",
            "n_onDisplayNotification [${NotificationCode.DetectedMockLocation.code}]", "n_onDidCheckOut", "n_onCheckOutFailed", "n_onDidLogout []")
        val got = calls(peer)
        // Checks presence only; got serves as the failure message.
        assertTrue(got.toString(), expected.all { e -> got.any { it.startsWith(e) } })
        // Order is checked only between check-in and check-out.
        assertTrue(got.indexOfFirst { it.startsWith("n_onDidCheckIn") } < got.indexOfFirst { it.startsWith("n_onDidCheckOut") })
    }

    @Test
    fun handlersServeAsTheControllersCallbacks() {
        val controller = ControllerFactory.create("belteria", "app", backend.url, app, Controller())!!
        controller.setAccessToken(jwt(), 86_400)
        // Each handler is cast to the library's callback type and passed where a lambda would go.
        @Suppress("UNCHECKED_CAST")
        controller.cancelCheckIn(Controller_Function1Handler() as (net.belteria.cibo.Error?) -> Unit)
        @Suppress("UNCHECKED_CAST")
        controller.getOrderWindows(Controller_Function2Handler() as (List<net.belteria.cibo.OrderWindow>?, net.belteria.cibo.Error?) -> Unit)
        @Suppress("UNCHECKED_CAST")
        controller.getMyTickets(1L, Controller_Function3Handler() as (List<net.belteria.cibo.MyTicket>?, Long, net.belteria.cibo.Error?) -> Unit)
        // All three callbacks run asynchronously, so the test waits until each has logged
        // n_invoke.
        await { listOf("Function1Handler", "Function2Handler", "Function3Handler").all { called("CiBo.Android.Controller+$it, CiBo.Android", "n_invoke") } }
        // No trip to cancel: the callback gets the error.
        assertTrue(calls("CiBo.Android.Controller+Function1Handler, CiBo.Android").single().startsWith("n_invoke [Error("))
        // The order window id 1 reaches the third handler among its arguments.
        assertTrue(calls("CiBo.Android.Controller+Function3Handler, CiBo.Android").single().contains(", 1, "))
    }

    @Test
    fun theServiceUsesTheBuilderSetThroughTheFactory() {
        // Kept so that finally can restore it.
        val default = defaultServiceNotificationBuilder
        ControllerFactory.setServiceNotificationBuilder(ServiceNotificationBuilder())
        try {
            val intent = Intent(app, ForegroundService::class.java)
                .putExtra("url", backend.url).putExtra("organization", "belteria").putExtra("client", "app")
            // Starting the service builds its started notification with the builder set above.
            val service = Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, 1).get()
            assertTrue(called("CiBo.Android.ServiceNotificationBuilder, CiBo.Android", "n_buildServiceStartedNotification"))
            // The service has entered the foreground with a notification.
            assertNotNull(shadowOf(service).lastForegroundNotification)
        } finally {
            // The builder is process-wide; later tests see the library's own again.
            defaultServiceNotificationBuilder = default
        }
    }

    @Test
    fun notificationActionsAndWebViewsReachTheHost() {
        // A broadcast to the receiver carrying action 2.
        app.sendBroadcast(Intent(app, NotificationReceiver::class.java).putExtra("action", 2))
        // Delivery runs on the main looper; idle runs it before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(calls("CiBo.Android.NotificationReceiver, CiBo.Android").single().startsWith("n_onReceive [Bundle[{action=2}]"))

        val view = WebView(app)
        // Constructing it logs an activate line naming the constructor's parameter type.
        AndroidCiBoWebView(app)
        assertTrue(log.drop(from).any { it.startsWith("activate CiBo.Android.AndroidCiBoWebView, CiBo.Android (Android.Content.Context, Mono.Android)") })
        // A minimal GET request for the main frame.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://cibo.example/ticket")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The host's client answers false, leaving the load to the WebView, and logs the URL.
        assertFalse(AndroidCiBoWebView_Client(AndroidCiBoWebView(app)).shouldOverrideUrlLoading(view, request))
        assertTrue(calls("CiBo.Android.AndroidCiBoWebView+Client, CiBo.Android").single() == "n_shouldOverrideUrlLoading [https://cibo.example/ticket]")
    }
}
