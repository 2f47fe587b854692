/*
 * Drives controllers built by ControllerFactory against a local CiBoBackend under Robolectric and
 * checks the rules that check-in and check-out rest on. Before each test the backend is started,
 * fine location is granted, GPS is enabled and the CreateNonServiceController flag is set, all
 * before a controller is built. A Recorder delegate collects call names, errors and the last
 * ticket for the assertions. The controller works asynchronously, so tests poll with await until
 * the expected delegate call appears.
 */
package net.belteria.cibo

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.cibo.CheckInConfirmedRequest
import net.belteria.cibo.service.ForegroundService
import net.belteria.cibo.service.Proxy
import net.belteria.cibo.service.defaultServiceNotificationBuilder
import net.belteria.tracking.Event
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.CiBoBackend

/** The rules the jobs rest on: token validity, the area of validity, the stored trip, the backend's errors. */
@RunWith(RobolectricTestRunner::class)
class CiBoRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every controller and config in these tests talks to this backend's url.
     */
    private val backend = CiBoBackend()
    /**
     * The tests read its calls, errors and ticket.
     */
    private val delegate = Recorder()

    @Before
    fun setUp() {
        backend.start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With the flag true the factory builds a controller in this process; the failed check-out
        // test sets it false and gets a Proxy. commit() writes synchronously, so the value is
        // stored before controller() runs.
        app.getSharedPreferences("net.belteria.cibo", Context.MODE_PRIVATE).edit().putBoolean("CreateNonServiceController", true).commit()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * The !! turns a null from the factory into an immediate test failure.
     */
    private fun controller() = ControllerFactory.create("belteria", "app", backend.url, app, delegate)!!

    @Test
    fun checkInNeedsAToken7AndAHalfHoursValid() {
        val controller = controller()
        // 27_000 s is 7.5 h. A token valid for one minute less is refused with AccessTokenExpired
        // before checkIn returns, so errors holds exactly one entry.
        controller.setAccessToken(jwt(), 27_000 - 60)
        controller.checkIn(CheckInData(hauptbahnhof, 1, 0, 0, 0, false))
        assertEquals(ErrorCode.AccessTokenExpired.code, delegate.errors.single().code)

        // One minute over the limit is accepted, and the check-in then completes asynchronously.
        controller.setAccessToken(jwt(), 27_000 + 60)
        controller.checkIn(CheckInData(hauptbahnhof, 1, 0, 0, 0, false))
        await { "checkIn" in delegate.calls }
    }

    @Test
    fun areaOfValidityByNetOrGlobalIdPrefix() {
        // Nets are matched by name (vrr) and global ids by prefix (de:05).
        val area = Configuration.AreaOfValidity(setOf("vrr"), listOf("de:05"))
        val net = listOf(Event.StopInfo.Net("vrr", listOf(350)))
        // Allowed through the net alone, though nl:1 matches no prefix.
        assertTrue(area.isAllowed(Event.StopInfo(id = "nl:1", nets = net)))
        // The parent's id counts before the stop's own.
        assertTrue(area.isAllowed(Event.StopInfo(id = "nl:1:1", parentId = "de:05113:9289")))
        // The parent nl:1 decides here, so the stop's own de:05 id is not enough.
        assertFalse(area.isAllowed(Event.StopInfo(id = "de:05113:1", parentId = "nl:1")))
        assertTrue(area.isAllowed(Event.StopInfo(id = "de:05113:9289")))
        // No id and only the vrs net, so nothing matches.
        assertTrue(area.isNotAllowed(Event.StopInfo(name = "no id", nets = listOf(Event.StopInfo.Net("vrs", listOf(1))))))
    }

    @Test
    fun theStoredTripOutlivesTheControllerAndBindsTheLogin() {
        val controller = controller()
        controller.setAccessToken(jwt("user-1"), 86_400)
        // A platform id matches through its parent stop.
        controller.checkIn(CheckInData(hauptbahnhof.copy(globalId = "de:05113:9289:1:1"), 1, 0, 0, 0, false))
        await { "checkIn" in delegate.calls }

        // A fresh controller picks up the trip stored by the first one.
        val again = controller()
        assertTrue(again.isCheckedIn)
        assertEquals(delegate.ticket!!.tripId, again.currentTicket!!.tripId)
        // The stored stop is the parent id of the platform passed to checkIn.
        assertEquals("de:05113:9289", again.currentCheckInData!!.stop.globalId)
        // While the trip is stored, only its own user may log in.
        assertEquals(ErrorCode.NonMatchingProfileIdForActiveCheckIn.code, again.setAccessToken(jwt("user-2"), 86_400)!!.code)
        // null means the login was accepted.
        assertNull(again.setAccessToken(jwt("user-1"), 86_400))
    }

    @Test
    fun aFailedCheckOutTellsEveryDelegateOfTheProxyAndUnbindsOnce() {
        // With the flag false the factory returns a Proxy that talks to ForegroundService.
        app.getSharedPreferences("net.belteria.cibo", Context.MODE_PRIVATE).edit().putBoolean("CreateNonServiceController", false).commit()
        val proxy = controller()
        val second = Recorder()
        proxy.addDelegate(second)
        val intent = Intent(app, ForegroundService::class.java)
            .putExtra("url", backend.url).putExtra("organization", "belteria").putExtra("client", "app")
        // The running service is built and its binder registered for the intent, so the proxy's
        // bind connects to it.
        val service = Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, 1).get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
        proxy.setAccessToken(jwt(), 86_400)
        proxy.checkIn(CheckInData(hauptbahnhof, 1, 0, 0, 0, false))
        await { "checkIn" in delegate.calls }
        var cancelled = false
        // The trip is cancelled first so that the following check-out fails.
        proxy.cancelCheckIn { cancelled = true }
        await { cancelled }

        proxy.checkOut(rathaus)
        // Both the delegate given to the factory and the one added later receive the failure.
        assertEquals(listOf("checkOutFailed", "checkOutFailed"), listOf(delegate.calls.last(), second.calls.last()))
        // Unbinding a connection that is no longer bound throws on Android.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        // A later failure, as the local controller reports one, finds the service unbound already.
        (proxy as Proxy).onCheckOutFailed(Error(ErrorCode.NoActiveCheckIn))
        // Still one, so the second failure does not unbind again.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun theCheckedInNotificationShowsTheHourOfTheDay() {
        // The 15:30 shown in the notification text comes from a time in this ticket.
        val ticket = Ticket("qr", "trip", "2026-12-14T15:30:00Z", "2026-12-14T17:00:00Z", "A. Muster", "2000-01-01", "", "350", listOf("350"))
        val notification = defaultServiceNotificationBuilder.buildUserCheckedInNotification(
            app, CheckInData(hauptbahnhof, 1, 0, 0, 0, false), ticket, Notification.Builder(app, "cibo"))
        // The text joins that hour with the stop name from the check-in data.
        assertEquals("Eingecheckt um 15:30 Uhr bei Haltestelle Essen Hauptbahnhof", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun backendErrorAnswers() {
        // A config alone, without a controller, is enough to run a request directly.
        val config = ControllerFactory.getConfig("belteria", "app", backend.url, app)
        fun confirm(token: String): Error? {
            // Code 0 marks an unanswered request; await polls until the request replaces the
            // error.
            var error: Error? = Error(0, "not answered")
            // The request suspends, so it runs in its own coroutine while the test thread waits.
            CoroutineScope(Dispatchers.IO).launch {
                error = CheckInConfirmedRequest(CheckInConfirmedRequest.Payload("no-such-trip", false)).run(config, token).error()
            }
            await { error?.code != 0 }
            return error
        }
        // An {"Error":{...}} body: the server's MessageID is the code.
        assertEquals(ErrorCode.NoActiveCheckIn.code, confirm(jwt())!!.code)
        // A 401 carries the HTTP status inside.
        val unauthorized = confirm(jwt(validSeconds = -60))!!
        assertEquals(ErrorCode.Unauthorized.code, unauthorized.code)
        // inner keeps the HTTP status of the response.
        assertEquals(401, unauthorized.inner!!.code)
    }
}
