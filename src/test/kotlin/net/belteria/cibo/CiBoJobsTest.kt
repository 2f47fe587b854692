/*
 * Drives the check-in and check-out controller end to end under Robolectric against CiBoBackend, a
 * local server started before and stopped after each test. Each test gets the controller from
 * ControllerFactory. A stored preference flag selects either the direct implementation or the
 * Proxy that works through ForegroundService. Results are observed through Recorder, which logs
 * every delegate callback by name, and through await, which idles the main looper until a
 * condition holds or the time runs out. Location comes from simulated GPS fixes or from Devices,
 * which also emits beacon adverts, and access tokens come from jwt.
 */
package net.belteria.cibo

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.util.Base64
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.cibo.service.ForegroundService
import net.belteria.tracking.Devices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

/** Essen Hauptbahnhof and Rathaus, both in the tracking stop data of src/main/assets. */
internal val hauptbahnhof = Stop("Essen Hauptbahnhof", "de:05113:9289", lat = 51.45105, lon = 7.01305)
/**
 * The two stops are 0.00295° of latitude apart, about 330 m, which puts both within the 500 m
 * radius used by the nearby-stops test.
 */
internal val rathaus = Stop("Essen Rathaus", "de:05113:9001", lat = 51.45400, lon = 7.01300)

/** A JWT as the host app hands it over: only `sub` is read here, the backend checks `exp`. */
internal fun jwt(sub: String = "user-1", validSeconds: Long = 86_400): String {
    // Each JWT segment is JSON in URL-safe Base64 without padding.
    fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.encodeToByteArray())
    // exp is in seconds since the epoch; validSeconds = -60 yields a token that expired a minute
    // ago.
    val exp = System.currentTimeMillis() / 1000 + validSeconds
    // The header declares no algorithm, and the third segment is a fixed placeholder that is never
    // verified here.
    return part("""{"alg":"none","typ":"JWT"}""") + "." + part("""{"sub":"$sub","exp":$exp,"name":"Erika Muster"}""") + ".sig"
}

/** Records what the controller reports to its delegate. */
internal class Recorder : Controller.Delegate {
    // The supervisor's timer calls from its own thread.
    val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /**
     * Each failure is kept in order; tests read the single one or the last one.
     */
    val errors = mutableListOf<Error>()
    val notifications: MutableList<Notification> = java.util.Collections.synchronizedList(mutableListOf())
    /**
     * ticket and checkOut hold the value of the most recent success callback.
     */
    var ticket: Ticket? = null
    var checkOut: CheckOutData? = null
    /**
     * Each callback appends its name, so tests can compare the exact order, for example
     * listOf("login", "checkIn").
     */
    override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) { calls += "checkIn"; this.ticket = ticket }
    override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) { calls += "checkOut"; checkOut = data }
    override fun onDidLogin() { calls += "login" }
    override fun onDidLogout() { calls += "logout" }
    override fun onLoginFailed(error: Error) { calls += "loginFailed"; errors += error }
    override fun onCheckInFailed(error: Error) { calls += "checkInFailed"; errors += error }
    override fun onCheckOutFailed(error: Error) { calls += "checkOutFailed"; errors += error }
    /**
     * The notification is stored before its name is logged, so a waiter that sees "notification"
     * already finds it in the list.
     */
    override fun onDisplayNotification(notification: Notification) { notifications += notification; calls += "notification" }
}

/** Runs the main looper until [done] holds; [each] runs on every turn (e.g. to deliver a location fix). */
internal fun await(seconds: Int = 15, each: () -> Unit = {}, done: () -> Boolean) {
    // The deadline is in milliseconds: the default 15 gives 15000 ms.
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        // each runs before idling, so anything it posts is processed on the same turn.
        each()
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // The pause gives network and timer threads time to progress between turns.
        Thread.sleep(20)
    }
    // An AssertionError makes JUnit report a timeout as a failed test.
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
class CiBoJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)
    /**
     * JUnit creates a new instance for every test method, so each test gets its own backend and
     * Recorder.
     */
    private val backend = CiBoBackend()
    private val delegate = Recorder()

    @Before
    fun setUp() {
        backend.start()
        // Fine location is granted and GPS is enabled, so location-based steps succeed unless a
        // test denies the permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun tearDown() = backend.stop()

    /** The controller as the app gets it; [service] false stores the flag that leaves the Proxy out. */
    private fun controller(service: Boolean = false): Controller {
        // commit writes synchronously, so the flag is stored before create reads it; service =
        // false stores true.
        app.getSharedPreferences("net.belteria.cibo", Context.MODE_PRIVATE).edit()
            .putBoolean("CreateNonServiceController", !service).commit()
        // create returns a nullable value; these tests expect a controller every time.
        return ControllerFactory.create("belteria", "app", backend.url, app, delegate)!!
    }

    private fun fix(lat: Double, lon: Double) = shadowOf(locationManager).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            // A 5 m accuracy and the current time make the fix both precise and recent.
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        })

    private fun checkIn(controller: Controller, stop: Stop = hauptbahnhof) {
        controller.setAccessToken(jwt(), 86_400)
        controller.checkIn(CheckInData(stop, 1, 0, 0, 0, false))
        // Waiting for either outcome makes a failed check-in show up as an assertion instead of a
        // timeout.
        await { "checkIn" in delegate.calls || "checkInFailed" in delegate.calls }
    }

    @Test
    fun loginAndLogout() {
        val controller = controller()
        controller.checkIn(CheckInData(hauptbahnhof, 1, 0, 0, 0, false))
        // No token is set yet, and the failure is reported before checkIn returns, since the
        // assertion does not wait.
        assertEquals(ErrorCode.UserNotLoggedIn.code, delegate.errors.single().code)

        val token = jwt()
        // A valid token returns null, meaning no error.
        assertNull(controller.setAccessToken(token, 86_400))
        assertEquals(token, controller.accessToken)

        controller.deleteAccessToken()
        assertNull(controller.accessToken)

        // The expired token still triggers onDidLogin, so the calls run: checkInFailed without a
        // token, login, logout on delete, login again, then checkInFailed with AccessTokenExpired.
        controller.setAccessToken(token, -60)
        controller.checkIn(CheckInData(hauptbahnhof, 1, 0, 0, 0, false))
        assertEquals(listOf("checkInFailed", "login", "logout", "login", "checkInFailed"), delegate.calls)
        assertEquals(ErrorCode.AccessTokenExpired.code, delegate.errors.last().code)
    }

    @Test
    fun checkInThroughTheProxyRunsTheForegroundService() {
        val controller = controller(service = true)
        // Android creates the service from the manifest entry when the Proxy starts it, and hands its binder to bindService.
        val intent = Intent(app, ForegroundService::class.java)
            .putExtra("url", backend.url).putExtra("organization", "belteria").putExtra("client", "app")
        // The service is created and started first and its binder is registered, so the Proxy's
        // bindService receives this instance.
        val service = Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, 1).get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))

        controller.setAccessToken(jwt(), 86_400)
        controller.checkIn(CheckInData(hauptbahnhof, 1, 0, 0, 0, false))
        // The Proxy has started the service by the time checkIn returns, before any waiting.
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        await { "checkIn" in delegate.calls || "checkInFailed" in delegate.calls }

        assertEquals(listOf("login", "checkIn"), delegate.calls)
        val ticket = delegate.ticket!!
        assertEquals(ticket.tripId, controller.currentTicket!!.tripId)
        assertTrue(controller.isCheckedIn)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The controller inside the service carries the trip, and its supervisor must be running.
        val impl = service.controller as ControllerImpl
        assertTrue(impl.supervisor!!.isRunning)
    }

    @Test
    fun checkInFailsAtAStopFarFromItsCoordinateOrWithoutLocationPermission() {
        val controller = controller()
        // The stop keeps its id but its coordinates move about 5.4 km north and 6 km east.
        checkIn(controller, hauptbahnhof.copy(lat = 51.50, lon = 7.10))
        assertEquals(ErrorCode.StopNotMatchingCoordinate.code, delegate.errors.single().code)

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Clearing calls lets the wait below see only this attempt's failure.
        delegate.calls.clear()
        controller.checkIn(CheckInData(hauptbahnhof, 1, 0, 0, 0, false))
        // Android asks the user; the user denies.
        await { shadowOf(app).peekNextStartedActivity() != null }
        val ask = Robolectric.buildActivity(net.belteria.common.util.RequestPermissionActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
        // The code -1 plays the user's denial of the request.
        ask.onRequestPermissionsResult(0, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(-1))
        await { "checkInFailed" in delegate.calls }
        assertEquals(ErrorCode.MissingLocationPermission.code, delegate.errors.last().code)
        assertTrue(!controller.isCheckedIn)
    }

    @Test
    fun cancelCheckIn() {
        val controller = controller()
        checkIn(controller)
        var answered = false
        // error starts non-null, so assertNull proves the callback passed null.
        var error: Error? = Error(0, "")
        controller.cancelCheckIn { answered = true; error = it }
        await { answered }
        assertNull(error)
        assertTrue(!controller.isCheckedIn)
        assertNull(controller.currentTicket)
    }

    @Test
    fun checkOutAtAGivenStopSendsTheLastBundle() {
        val controller = controller()
        checkIn(controller)
        val tripId = delegate.ticket!!.tripId

        controller.checkOut(rathaus)
        await { "checkOut" in delegate.calls || "checkOutFailed" in delegate.calls }

        val data = delegate.checkOut!!
        // The origin is the check-in stop and the destination is the stop given to checkOut.
        assertEquals(listOf(tripId, "de:05113:9289", "de:05113:9001"), listOf(data.tripId, data.origin.globalId, data.destination!!.globalId))
        // The action of every event in the last bundle's rawData; the first must be start and the
        // last stop.
        val events = backend.bundles(tripId).last()["rawData"]!!.jsonArray.map { it.jsonObject["action"]!!.jsonPrimitive.content }
        assertEquals(listOf("start", "stop"), listOf(events.first(), events.last()))
        assertTrue(!controller.isCheckedIn)

        // No trip any more
        controller.checkOut(rathaus)
        // errors was empty before, because the check-in succeeded, so this single entry is the
        // second checkOut's failure, reported before the call returns.
        assertEquals(ErrorCode.InternalError.code, delegate.errors.single().code)
    }

    @Test
    fun checkOutAtTheLastStopFound() {
        val controller = controller()
        checkIn(controller)
        // The trip goes on to the Rathaus; tracking finds the stop from the GPS fixes.
        repeat(20) { fix(rathaus.lat!!, rathaus.lon!!); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }

        // Without a stop, check-out uses the stop tracking found last, here the Rathaus.
        controller.checkOut()
        await { "checkOut" in delegate.calls || "checkOutFailed" in delegate.calls }
        assertEquals("de:05113:9001", delegate.checkOut!!.destination!!.globalId)
    }

    @Test
    fun nearbyStopsFromABeaconScanAndALocationFix() {
        shadowOf(Devices.adapter).setEnabled(true)
        val controller = controller()
        var stops: List<Stop>? = null
        // Standing at the Rathaus, with the beacon of the Hauptbahnhof's Bstg. 2 in reach: the beacon wins.
        controller.getNearbyStops { found, _ -> stops = found }
        // Each turn repeats the advert and the fix, so the scan finds them whenever it is
        // listening.
        await(each = {
            Devices.advert("00:11:22:33:44:BE", -60, Devices.iBeacon("D7438F74-3CEA-430B-920F-A24093154389", 1, 2))
            Devices.fix(rathaus.lat!!, rathaus.lon!!)
        }) { stops != null }
        assertEquals(listOf("de:05113:9289"), stops!!.map { it.globalId })

        // Without a beacon: the stops within 500 m of the fix, nearest first.
        stops = null
        controller.getNearbyStops { found, _ -> stops = found }
        await(each = { Devices.fix(rathaus.lat!!, rathaus.lon!!) }) { stops != null }
        // The Rathaus is at 0 m from the fix and the Hauptbahnhof about 330 m away.
        assertEquals(listOf("de:05113:9001", "de:05113:9289"), stops!!.map { it.globalId })
    }

    @Test
    fun aRunningTripSendsItsBundlesAsThePackagerSchedulesThem() {
        // The trip began 11 minutes ago: the first bundle is due, the next one ten minutes after it.
        backend.checkInsBegunSecondsAgo = 11 * 60
        val controller = controller()
        checkIn(controller)
        val tripId = delegate.ticket!!.tripId
        // Fixes at the check-in stop keep tracking running until the first bundle reaches the
        // backend.
        await(each = { Devices.fix(hauptbahnhof.lat!!, hauptbahnhof.lon!!) }) { backend.bundles(tripId).isNotEmpty() }
        // These fixes over about 250 ms must not cause a second bundle, since the next one is due
        // ten minutes later.
        repeat(5) { Devices.fix(rathaus.lat!!, rathaus.lon!!); Thread.sleep(50) }

        val bundles = backend.bundles(tripId)
        assertEquals(1, bundles.size)
        assertEquals("start", bundles[0]["rawData"]!!.jsonArray.first().jsonObject["action"]!!.jsonPrimitive.content)
    }

    @Test
    fun serverTimeDifferenceFromTheDateHeader() {
        val controller = controller()
        var difference: Int? = null
        controller.getServerTimeDifference { difference = it }
        await { difference != null }
        // Same clock on both sides: the Date header has whole seconds.
        assertTrue(difference!! in -2..1)
    }

    /** Calls [call] and runs the looper until it has answered. */
    private fun <T : Any> answer(call: (done: (T) -> Unit) -> Unit): T {
        // result stays null until call answers, and await keeps the looper running until then.
        var result: T? = null
        call { result = it }
        await { result != null }
        return result!!
    }

    @Test
    fun ticketsOfAPastTrip() {
        val controller = controller()
        checkIn(controller)
        controller.checkOut(rathaus)
        await { "checkOut" in delegate.calls }
        val orderId = delegate.checkOut!!.ticketOrderId
        // Today's UTC date in ISO form is used as both ends of the period.
        val today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString()

        val window = answer<List<OrderWindow>> { done -> controller.getOrderWindows { w, _ -> done(w!!) } }.single()
        assertTrue(window.active)
        // getMyTickets echoes the window id it was asked for.
        val (byWindow, windowId) = answer<Pair<List<MyTicket>, Long>> { done -> controller.getMyTickets(window.id) { t, id, _ -> done(t!! to id) } }
        assertEquals(window.id, windowId)
        val ticket = byWindow.single()
        assertEquals(listOf(delegate.ticket!!.tripId, "Essen Rathaus"), listOf(ticket.tripId, ticket.destination))
        // With a single ticket, the arguments 0, 10 return it, while 1, 10 below return an empty
        // list.
        val byPeriod = answer<List<MyTicket>> { done -> controller.getMyTickets(today, today, 0, 10) { t, _ -> done(t!!) } }
        assertEquals(listOf(ticket), byPeriod)
        assertEquals(ticket, answer<MyTicket> { done -> controller.getTicketDetails(ticket.id) { t, _ -> done(t!!) } })

        val details = answer<CiBoTicketDetails> { done -> controller.getCiBoTicketDetails(orderId) { t, _ -> done(t!!) } }
        assertEquals(listOf("de:05113:9289", "de:05113:9001"), details.trips.single().let { listOf(it.stopOrigin, it.stopDestination) })
        val best = answer<List<BestPriceResult>> { done -> controller.getBestPrice(today, today) { r, _ -> done(r!!) } }.single()
        assertEquals(BestPriceResult.CurrentBestPriceCode, best.code)
        // The replaced ticket pairs the order of this trip with the ticket's price.
        assertEquals(listOf(BestPriceResult.ReplacedTicket(orderId, ticket.price)), best.notOptimizedTickets)

        // Past the last ticket: an empty list and no error. An unknown ticket: no ticket, the server's error.
        assertEquals(emptyList<MyTicket>() to null, answer { done -> controller.getMyTickets(today, today, 1, 10) { t, e -> done(t to e) } })
        val (none, error) = answer<Pair<MyTicket?, Error?>> { done -> controller.getTicketDetails(ticket.id + 100) { t, e -> done(t to e) } }
        assertNull(none)
        assertEquals(-1100, error!!.code)
    }

    @Test
    fun supervisorNotifiesDuringATripAndChecksOutOnRequest() {
        val controller = controller()
        checkIn(controller)
        // The server's clock runs 31 minutes ahead: the next location fix is due for a reminder.
        (controller as ControllerImpl).config.timeDifference = 31 * 60
        Devices.fix(hauptbahnhof.lat!!, hauptbahnhof.lon!!)
        await { delegate.notifications.isNotEmpty() }
        val reminder = delegate.notifications.single()
        // The reminder offers two actions, with codes 0 and 1.
        assertEquals(listOf(NotificationCode.RemindToCheckOut.code, 0, 1), listOf(reminder.code) + reminder.actions!!.map { it.code })

        // Continue is handled before the call returns and keeps the trip; checkOut starts a forced
        // check-out whose notification comes last.
        controller.handleNotificationAction(reminder.code, Notification.Action.continueJourney.code)
        assertTrue(controller.isCheckedIn)
        controller.handleNotificationAction(reminder.code, Notification.Action.checkOut.code)
        await { "checkOut" in delegate.calls }
        val started = delegate.notifications.last()
        assertEquals(NotificationCode.CheckOutStarted.code, started.code)
        assertTrue(started.isForcedCheckOut)
        assertTrue(!controller.isCheckedIn)
    }

    @Test
    fun resumeTheStoredTripWhileTheTokenIsValid() {
        // The ticket is valid for 25 more minutes.
        backend.checkInsBegunSecondsAgo = 7 * 3600L - 25 * 60
        checkIn(controller())
        delegate.calls.clear()

        // A second controller reads the stored trip and resumes it.
        val again = controller()
        assertTrue(again.resumeCurrentTrip())
        // The resumed supervisor's first timer run shows the travel time warning due.
        await { "notification" in delegate.calls }
        // The two callbacks arrive on different threads, so they are sorted before comparing.
        assertEquals(listOf("checkIn", "notification"), delegate.calls.sorted())
        assertEquals(NotificationCode.MaxTravelTimeExceededWarning.code, delegate.notifications.single().code)

        again.deleteAccessToken()
        // After the token is deleted, a new controller cannot resume the trip.
        assertTrue(!controller().resumeCurrentTrip())
    }

    @Test
    fun logFiles() {
        val controller = controller()
        val path = ControllerFactory.getLogFilePaths(app).single()
        // The file name contains a date in yyyy-MM-dd form.
        assertTrue(path, Regex(".*/BELTERIA_CIBO_\\d{4}-\\d{2}-\\d{2}\\.txt").matches(path))
        @Suppress("DEPRECATION")
        assertEquals(path, controller.logFilePath)

        val out = java.io.ByteArrayOutputStream()
        val stdout = System.out
        // stdout is redirected into a buffer with autoflush and restored in finally, even if a
        // call throws.
        System.setOut(java.io.PrintStream(out, true))
        try {
            ControllerFactory.setConsoleLoggingEnabled(true)
            controller.checkIn(CheckInData(hauptbahnhof, 1, 0, 0, 0, false))
            ControllerFactory.setConsoleLoggingEnabled(false)
            controller.checkIn(CheckInData(hauptbahnhof, 1, 0, 0, 0, false))
        } finally {
            System.setOut(stdout)
        }
        // Only the call made while console logging was on reaches stdout, but the file records
        // both calls.
        assertEquals(1, Regex("checkIn\\(\\)").findAll(out.toString()).count())
        assertEquals(2, Regex("checkIn\\(\\)").findAll(java.io.File(path).readText()).count())
    }
}
