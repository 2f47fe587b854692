/*
 * Tests the supervisor's rules directly. Most tests build a rule, feed it a scripted list of
 * steps, and compare what Rule.check returns, with null where nothing is due. A step is either a
 * tracking event or a timer tick (a null event) at a minute offset from t0. The helpers build
 * stops, events with speed, mock flag, vehicles and route info, and a summary of each result as
 * code, forced flag and check-out type. Rules keep state between calls, so the order of steps
 * matters, and a new rule is built wherever a clean start is needed. The last tests cover the
 * Supervisor's forwarding of results and the rules each configuration enables.
 */
package net.belteria.cibo

import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.configuration.factory.ConfigurationFactory
import net.belteria.cibo.configuration.factory.IFactory
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.cibo.supervisor.Supervisor
import net.belteria.cibo.supervisor.rules.ExitVehicleBeOutRule
import net.belteria.cibo.supervisor.rules.ExitVehicleBeOutSuggestionRule
import net.belteria.cibo.supervisor.rules.LeftStationITRule
import net.belteria.cibo.supervisor.rules.LeftStationITSuggestionRule
import net.belteria.cibo.supervisor.rules.MaxStopStayDurationRule
import net.belteria.cibo.supervisor.rules.MaxStopStayDurationSuggestionRule
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.RemindToCheckOutRule
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.cibo.supervisor.rules.ValidTrafficNetworkRule
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event
import net.belteria.tracking.Event.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The supervisor's rules, fed with tracking events and timer ticks at chosen minutes after [t0]. */
@RunWith(RobolectricTestRunner::class)
class SupervisorRulesTest {
    private val t0 = DateTime()
    /**
     * Minutes become whole seconds after t0; for example 5.4 becomes 324 s and 0.5 becomes 30 s.
     */
    private fun at(minutes: Double) = t0 + (minutes * 60).toInt()
    private fun stop(id: String, transfer: Boolean? = null, parentId: String? = null) =
        Event.StopInfo(id = id, name = "Stop $id", parentId = parentId, parentName = parentId?.let { "Station $it" }, isTransferStation = transfer)

    /**
     * Returns the minute paired with the event, so a step carries its own time; a given stop
     * becomes a one-element list.
     */
    private fun ev(minutes: Double, action: Action, stop: Event.StopInfo? = null, speed: Double? = null, mock: Boolean = false,
                   vehicles: List<Event.VehicleInfo>? = null, routeInfo: Boolean? = null) =
        minutes to Event(at(minutes), action, stopInfo = stop?.let { listOf(it) }, routeInfo = routeInfo, vehicleInfo = vehicles,
            location = Event.Location(speed = speed, isMockLocation = mock))

    /** A timer run: no event. */
    private fun tick(minutes: Double) = minutes to null as Event?

    /** The notification code of each step, null where the rule has nothing to say. */
    private fun Rule.results(vararg steps: Pair<Double, Event?>) = steps.map { (m, e) -> check(at(m), e) }
    private fun Rule.codes(vararg steps: Pair<Double, Event?>) = results(*steps).map { it?.notification?.code }

    /**
     * A null result stays null; otherwise it becomes code, forced flag and check-out type.
     */
    private fun Rule.Result?.summary() = this?.let { listOf(it.notification.code, it.notification.isForcedCheckOut, it.checkOutType) }

    private val continueJourney = Notification.Action.continueJourney.code
    private val checkOut = Notification.Action.checkOut.code

    @Test
    fun maxTravelTimeWarns30_20And10MinutesBeforeValidToThenChecksOut() {
        val rule = MaxTravelTimeRule(t0, at(120.0))
        // With validity ending at 120: 89 gives nothing, 90 (30 min left) and 100 (20 left) give
        // 2, 110 (10 left) gives 3, 120 gives the forced 1, and 121 gives nothing once that is
        // done.
        assertEquals(listOf(null, 2, null, 2, 3, 1, null), rule.codes(tick(89.0), tick(90.0), tick(95.0), tick(100.0), tick(110.0), tick(120.0), tick(121.0)))
        val fatal = MaxTravelTimeRule(t0, at(120.0)).check(at(120.0), null)!!
        assertEquals(listOf(1, true, CheckOutType.BeOutMaxTravelTime), fatal.summary())
        // 120 is the minutes from t0 to the end of validity.
        assertEquals(120, fatal.notification.maxDuration)
        // Only the most severe warning due is shown; a Resume shows it again.
        val late = MaxTravelTimeRule(t0, at(120.0))
        // Starting at 111 yields only the code 3 warning and not the missed 2s; 112 repeats
        // nothing, the Resume event itself returns null, and the tick after it gives 3 again.
        assertEquals(listOf(3, null, null, 3), late.codes(tick(111.0), tick(112.0), ev(113.0, Action.Resume), tick(113.0)))
    }

    @Test
    fun stopStayWarnsAt30And40_lastAt50AndChecksOutAt60Minutes() {
        val here = stop("de:05113:9289")
        val rule = MaxStopStayDurationRule()
        // After the stop is found at 0: warning 8 at 30 and 40, the last warning 9 at 50, and the
        // forced check-out 7 at 60.
        assertEquals(listOf(null, null, 8, 8, 9, 7), rule.codes(ev(0.0, Action.StopFound, here), tick(29.0), tick(30.0), tick(40.0), tick(50.0), tick(60.0)))
        val out = MaxStopStayDurationRule().results(ev(0.0, Action.StopFound, here), tick(60.0)).last()
        assertEquals(listOf(7, true, CheckOutType.BeOutMaxStopStayPeriod), out.summary())
        // Leaving the stop drops the checks.
        assertEquals(listOf(null, null, null), MaxStopStayDurationRule().codes(ev(0.0, Action.StopFound, here), ev(20.0, Action.StopLost, here), tick(60.0)))
        // The suggestion only warns.
        val suggestion = MaxStopStayDurationSuggestionRule(listOf(10, 20))
        // The suggestion warns with 8 at each listed minute, here 10 and 20.
        assertEquals(listOf(null, 8, 8), suggestion.codes(ev(0.0, Action.StopFound, here), tick(10.0), tick(20.0)))
    }

    @Test
    fun networkAndMockLocationForceACheckOut() {
        val rule = ValidTrafficNetworkRule(Configuration.AreaOfValidity(emptySet(), listOf("de:05")))
        // A stop id inside the listed area passes.
        assertNull(rule.check(t0, ev(0.0, Action.StopFound, stop("de:05113:9289")).second))
        val left = rule.check(at(5.0), ev(5.0, Action.StopFound, stop("nl:1")).second)
        assertEquals(listOf(4, true, CheckOutType.BeOutLeftValidTrafficNetwork), left.summary())
        // Checked out at the last stop within the area.
        assertEquals("de:05113:9289", left!!.checkOutStop!!.id)

        val mock = MockLocationRule()
        // Only the update flagged as mock yields 6.
        assertEquals(listOf(null, 6), mock.codes(ev(0.0, Action.LocationUpdate), ev(1.0, Action.LocationUpdate, mock = true)))
        assertEquals(true, mock.check(t0, ev(1.0, Action.LocationUpdate, mock = true).second)!!.notification.isForcedCheckOut)
    }

    @Test
    fun remindToCheckOutAfter30MinutesThenEvery10WhileNoRouteIsFollowed() {
        val rule = RemindToCheckOutRule(t0)
        // Started at A at 0: 10 at 30, nothing at 35, 10 again at 41 once ten more minutes have
        // passed, then nothing after a route update with route info.
        assertEquals(listOf(null, null, 10, null, 10, null, null),
            rule.codes(ev(0.0, Action.Start, stop("A")), tick(29.0), tick(30.0), tick(35.0), tick(41.0), ev(42.0, Action.RouteUpdate, routeInfo = true), tick(60.0)))
        assertEquals(listOf(continueJourney, checkOut), RemindToCheckOutRule(t0).check(at(30.0), null)!!.notification.actions!!.map { it.code })
        // Continue returns nothing; checkOut returns the forced code 16 at the trip's start stop
        // A.
        assertNull(rule.handleNotificationAction(10, continueJourney))
        val out = rule.handleNotificationAction(10, checkOut)!!
        assertEquals(listOf(16, true), listOf(out.notification.code, out.notification.isForcedCheckOut))
        assertEquals("A", out.notification.stop!!.globalId)
        // A stop found starts the 30 minutes anew.
        assertEquals(listOf(null, null, 10), RemindToCheckOutRule(t0).codes(ev(20.0, Action.StopFound, stop("B")), tick(30.0), tick(50.0)))
    }

    @Test
    fun exitingAVehicleAwayFromATransferStation() {
        fun ride(rule: Rule, here: Event.StopInfo = stop("A")): List<Rule.Result?> {
            // The vehicle is seen from t0, in reach at 1 and gone at 5, so it was ridden more than
            // 2 minutes; 5.4 is 24 s after leaving and 5.6 is 36 s.
            val bus = Event.VehicleInfo(lineName = "107").apply { firstSeenAt = t0 }
            return rule.results(ev(0.0, Action.StopFound, here), ev(1.0, Action.VehicleUpdate, vehicles = listOf(bus)),
                ev(5.0, Action.VehicleUpdate, vehicles = emptyList()), tick(5.4), tick(5.6))
        }
        // Out of a vehicle ridden for more than 2 minutes: checked out 30 s later.
        val out = ride(ExitVehicleBeOutRule())
        assertEquals(listOf(null, null, null, null, 11), out.map { it?.notification?.code })
        assertEquals(listOf(11, true, CheckOutType.BeOutExitVehicleNoTransitStation), out.last().summary())
        // At a transfer station the same ride yields nothing.
        assertEquals(List(5) { null }, ride(ExitVehicleBeOutRule(), stop("A", transfer = true)))

        val suggestion = ExitVehicleBeOutSuggestionRule()
        // The suggestion uses 12 without forcing; take(2) drops the check-out type.
        assertEquals(listOf(12, false), ride(suggestion).last().summary()!!.take(2))
        assertNull(suggestion.handleNotificationAction(12, continueJourney))
        val started = suggestion.handleNotificationAction(12, checkOut)!!
        assertEquals(listOf(16, true, CheckOutType.BeOutExitVehicleNoTransitStation), started.summary())
        assertEquals("A", started.notification.stop!!.globalId)
    }

    @Test
    fun leavingAStationOnFootWarnsThenChecksOut() {
        // The stop is lost at 0, with speed updates at 0.5 and 1.0 and ticks at 2.5 and 3.0.
        fun walk(rule: Rule, speed: Double = 1.0) = rule.results(ev(0.0, Action.StopLost, stop("A")),
            ev(0.5, Action.LocationUpdate, speed = speed), ev(1.0, Action.LocationUpdate, speed = speed), tick(2.5), tick(3.0))
        // Walking pace for a minute after the stop is lost: a warning, and 2 minutes later the check-out.
        val rule = LeftStationITRule()
        val steps = walk(rule)
        // The warning 14 comes with the update at 1.0 and the check-out 13 at 3.0.
        assertEquals(listOf(null, null, 14, null, 13), steps.map { it?.notification?.code })
        assertEquals(listOf(13, true, CheckOutType.BeOutStoppedUsingPublicTransport), steps.last().summary())
        assertEquals("A", steps.last()!!.notification.stop!!.globalId)
        // At vehicle speed nothing happens.
        assertEquals(List(5) { null }, walk(LeftStationITRule(), speed = 5.0))
        // Continuing the journey drops the pending check-out; the warning comes again after 10 minutes.
        val goOn = LeftStationITRule().apply { results(ev(0.0, Action.StopLost, stop("A")), ev(0.5, Action.LocationUpdate, speed = 1.0), ev(1.0, Action.LocationUpdate, speed = 1.0)) }
        assertNull(goOn.handleNotificationAction(14, continueJourney))
        assertEquals(listOf(null, 14), goOn.codes(tick(3.0), tick(11.0)))

        // The suggestion asks instead, and checks out when the user says so.
        val suggestion = LeftStationITSuggestionRule()
        // The suggestion asks with 15 at 1.0 and never forces, unlike the rule.
        assertEquals(listOf(null, null, 15, null, null), walk(suggestion).map { it?.notification?.code })
        assertEquals(listOf(16, true, CheckOutType.BeOutStoppedUsingPublicTransport), suggestion.handleNotificationAction(15, checkOut).summary())
    }

    @Test
    fun supervisorSendsRuleResultsWithTheStopToCheckOutAt() {
        val area = Configuration.AreaOfValidity(emptySet(), listOf("de:05"))
        // Only the two extra rules run, with "de:05" as the area.
        val config = Configuration("belteria", "app", "http://127.0.0.1", areaOfValidity = area,
            additionalRulesFactory = { _, c -> listOf(ValidTrafficNetworkRule(c.areaOfValidity), MockLocationRule()) })
        val ticket = Ticket(null, "trip", "", "", "", "", "", "", emptyList())
        val sent = mutableListOf<Triple<Int, String, CheckOutType?>>()
        // Each result reaches the sink as notification code, stop id and check-out type.
        val supervisor = Supervisor(config, Stop("Check-in", "de:05113:1"), ticket, null, null) { n, s, t -> sent += Triple(n.code, s.globalId, t) }

        // A platform: the check-out goes to its station.
        supervisor.onUpdate(ev(0.0, Action.StopFound, stop("de:05113:9289:1", parentId = "de:05113:9289")).second!!)
        supervisor.onUpdate(ev(1.0, Action.StopFound, stop("nl:1")).second!!)
        assertEquals(listOf(Triple(4, "de:05113:9289", CheckOutType.BeOutLeftValidTrafficNetwork)), sent)
        // Paused, nothing is sent; without a stop found, the check-in stop is used.
        supervisor.pause()
        supervisor.onUpdate(ev(2.0, Action.LocationUpdate, mock = true).second!!)
        supervisor.start()
        // The fresh supervisor has found no stop, so the check-in stop de:05113:1 is used.
        val fresh = Supervisor(config, Stop("Check-in", "de:05113:1"), ticket, null, null) { n, s, t -> sent += Triple(n.code, s.globalId, t) }
        fresh.onUpdate(ev(2.0, Action.LocationUpdate, mock = true).second!!)
        assertEquals(Triple(6, "de:05113:1", CheckOutType.BeOutMissingLocationPermission), sent.last())
        // Two entries in total prove the paused supervisor sent nothing.
        assertEquals(2, sent.size)
        // Both are stopped so their timers end with the test.
        supervisor.stop(); fresh.stop()
    }

    @Test
    fun theConfigurationsChooseTheirRules() {
        fun rules(organization: String, client: String, fake: Boolean = false): List<String?> {
            // Options(fake) allows fake locations.
            val config = ConfigurationFactory().create(organization, client, "http://127.0.0.1:1", IFactory.Options(fake))
            // Lists the class name of each rule, in the order the factory returns them.
            return config.additionalRulesFactory(Ticket(null, "t", "", "", "", "", "", "", emptyList()), config).map { it::class.simpleName }
        }
        assertEquals(listOf("MaxTravelTimeRule", "ValidTrafficNetworkRule", "MockLocationRule", "LeftStationITSuggestionRule",
            "ExitVehicleBeOutSuggestionRule", "RemindToCheckOutRule"), rules("belteria", "app"))
        // Fake locations allowed: no mock location check.
        assertEquals(false, "MockLocationRule" in rules("belteria", "app", fake = true))
        // drop(3) skips the first three rules of this configuration and checks the rest in order.
        assertEquals(listOf("MaxStopStayDurationRule", "LeftStationITRule", "ExitVehicleBeOutRule", "RemindToCheckOutRule"), rules("amcon", "bb2").drop(3))
    }
}
