/*
 * Stands in for the CiBo backend that net.belteria.cibo talks to, which can't be had here: the
 * ticket shop's check-in/check-out API (url/TicketShop/CiCo/...) and the tracking API
 * (url/Tracking/App/TrackingBundle). It is a ticketing and billing backend, so every answer is
 * built from the requests and from what it holds in memory: open trips, the tickets made at
 * check-out, and the tracking bundles received. Prices come from its own small tariff table.
 * Request and answer keys are those of net.belteria.cibo.http.cibo.*.
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * A CiBo backend on 127.0.0.1 with a free port; [url] is the base url to hand to
 * `ControllerFactory.create`. Every call but `HEAD TicketShop/CiCo/CheckIn` needs
 * `Authorization: Bearer <token>`, where the token is a well-formed JWT whose `exp` lies in the
 * future (no signature is checked; `sub` names the user, `name`, `birthdate` and `gender` fill the
 * ticket's holder fields). A bad token is answered 401; a trip that is unknown, closed or another
 * user's is answered with `{"Error":{...}}` and the library's NoActiveCheckIn code.
 * HttpServer itself puts a `Date` header on every answer.
 */
class CiBoBackend {

    private var server: HttpServer? = null

    /** Open trips by trip id: checked in, and not yet checked out or cancelled. */
    private val trips = mutableMapOf<String, Trip>()
    private val tickets = mutableListOf<Ticket>()
    private val bundles = mutableMapOf<String, MutableList<JsonObject>>()
    private var nextTicketId = 1L
    private var nextOrderId = 1001L

    /** How long ago new check-ins begin their validity, as for a trip that started that long ago. */
    var checkInsBegunSecondsAgo = 0L

    /** The base url, e.g. `http://127.0.0.1:40123`; valid once started. */
    val url: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The tracking bundles received for a trip, oldest first. */
    fun bundles(tripId: String): List<JsonObject> = synchronized(this) { bundles[tripId].orEmpty().toList() }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Model
    //----------------------------------------------------------------------------------------------------------------------------------------

    private class User(val sub: String, val claims: JsonObject) {
        val holder get() = claims.string("name") ?: sub
        val dob get() = claims.string("birthdate") ?: ""
        val gender get() = claims.string("gender")
    }

    private class Trip(
        val id: String,
        val user: User,
        val stop: String,
        val stopId: String,
        val coord: List<Double>?,
        val numAdults: Int,
        val numChildren: Int,
        val numBikes: Int,
        val firstClass: Boolean,
        val tariffScope: List<String>,
        val validFrom: Instant,
        val validTo: Instant,
        var confirmed: Boolean = false,
    )

    /** A ticket made at check-out; its order window is the UTC day of its departure. */
    private class Ticket(
        val id: Long,
        val orderId: Long,
        val trip: Trip,
        val destination: String,
        val destinationId: String,
        val arrival: Instant,
        val km: Double,
        val band: Band,
        val cost: Cost,
        val refundCents: Int,
        val dayCentsBefore: Int,
        val dayKm: Double,
        val dayTrips: Int,
    ) {
        val departure: Instant get() = trip.validFrom
        val day: LocalDate get() = departure.atOffset(ZoneOffset.UTC).toLocalDate()
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Tariff
    //----------------------------------------------------------------------------------------------------------------------------------------

    /** A price level: a full fare for trips up to [maxKm] straight-line kilometres. */
    private class Band(val name: String, val maxKm: Double, val adultCents: Int)

    private class Cost(val adults: Int, val children: Int, val bikes: Int, val first: Int) {
        val total get() = adults + children + bikes + first
    }

    private fun band(km: Double) = TARIFF.first { km <= it.maxKm }

    private fun cost(band: Band, trip: Trip): Cost {
        val adults = trip.numAdults * band.adultCents
        val children = trip.numChildren * band.adultCents * CHILD_PERCENT / 100
        val first = if (trip.firstClass) (adults + children) * FIRST_CLASS_SURCHARGE_PERCENT / 100 else 0
        return Cost(adults, children, trip.numBikes * BIKE_CENTS, first)
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | HTTP
    //----------------------------------------------------------------------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            if (exchange.requestMethod == "HEAD" && path == "/TicketShop/CiCo/CheckIn") {
                exchange.sendResponseHeaders(200, -1)
                return
            }
            if (exchange.requestMethod != "POST") {
                return exchange.answer(405, error("Method not allowed", exchange.requestMethod, BAD_REQUEST))
            }
            val user = user(exchange.requestHeaders.getFirst("Authorization"))
                ?: return exchange.answer(401, error("Unauthorized", "Missing, malformed or expired access token.", UNAUTHORIZED))
            val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            val answer = synchronized(this) {
                when (path) {
                    "/TicketShop/CiCo/CheckIn" -> checkIn(user, request)
                    "/TicketShop/CiCo/CheckInConfirmed" -> checkInConfirmed(user, request)
                    "/TicketShop/CiCo/CheckOut" -> checkOut(user, request)
                    "/TicketShop/CiCo/OrderWindow" -> orderWindows(user, request)
                    "/TicketShop/CiCo/MyTickets" -> myTickets(user, request)
                    "/TicketShop/CiCo/TicketDetails" -> ticketDetails(user, request)
                    "/TicketShop/CiCo/CiBoTicketDetails" -> ciBoTicketDetails(user, request)
                    "/TicketShop/CiCo/BestPrice" -> bestPrice(user, request)
                    "/Tracking/App/TrackingBundle" -> trackingBundle(user, request)
                    else -> return exchange.answer(404, error("Not found", path, BAD_REQUEST))
                }
            }
            exchange.answer(200, answer)
        } catch (e: IllegalArgumentException) {
            // Not JSON, or a value of another kind or a missing key (BadRequest)
            exchange.answer(400, error("Bad request", e.message ?: "", BAD_REQUEST))
        } finally {
            exchange.close()
        }
    }

    private class BadRequest(message: String) : IllegalArgumentException(message)

    private fun HttpExchange.answer(status: Int, body: JsonObject) {
        val bytes = body.toString().encodeToByteArray()
        responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private fun error(subject: String, message: String, messageId: Int) = buildJsonObject {
        putJsonObject("Error") {
            put("Subject", subject)
            put("Message", message)
            put("MessageID", messageId)
        }
    }

    private fun unknownTrip(tripId: String?) =
        error("No active check-in", "There is no active check-in with trip id '$tripId'.", NO_ACTIVE_CHECK_IN)

    /** The user of a well-formed JWT whose exp lies in the future; null for any other token. */
    private fun user(authorization: String?): User? {
        val token = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim() ?: return null
        val parts = token.split(".")
        if (parts.size != 3) return null
        return try {
            Json.parseToJsonElement(base64Url(parts[0])).jsonObject
            val claims = Json.parseToJsonElement(base64Url(parts[1])).jsonObject
            val exp = claims["exp"]?.jsonPrimitive?.longOrNull ?: return null
            if (exp <= Instant.now().epochSecond) null else User(claims.string("sub") ?: "", claims)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun base64Url(part: String) =
        Base64.getUrlDecoder().decode(part.replace('+', '-').replace('/', '_').trimEnd('=')).decodeToString()

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Check In / Check Out
    //----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Opens a trip at the stop sent. A user with a confirmed open trip gets ActiveCheckIn; one with an
     * unconfirmed open trip gets that trip back with ActiveCheckInWithoutConfirmation, so that it can
     * be confirmed.
     */
    private fun checkIn(user: User, request: JsonObject): JsonObject {
        val open = trips.values.firstOrNull { it.user.sub == user.sub }
        if (open != null && open.confirmed) {
            return error("Active check-in", "There is an active check-in for this user.", ACTIVE_CHECK_IN)
        }
        if (open != null) {
            return JsonObject(checkInAnswer(open) + error("Unconfirmed check-in", "The check-in of trip '${open.id}' is not yet confirmed.", ACTIVE_CHECK_IN_WITHOUT_CONFIRMATION))
        }

        val stopId = request.required("StopId")
        // The tariff scope is the list of networks the library sends for the stop (stop_nets), or
        // else the area part of the stop's global id ("de:05113:9289" gives "05113").
        val nets = request["CommonOptions"]?.jsonArray
            ?.firstOrNull { it.jsonObject.string("Key") == "stop_nets" }
            ?.let { option -> Json.parseToJsonElement(option.jsonObject.required("Value")).jsonArray.mapNotNull { it.jsonObject.string("name") } }
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(checkInsBegunSecondsAgo)
        val trip = Trip(
            id = UUID.randomUUID().toString(),
            user = user,
            stop = request.required("Stop"),
            stopId = stopId,
            coord = request.coord(),
            numAdults = request.int("NumAdults") ?: 1,
            numChildren = request.int("NumChildren") ?: 0,
            numBikes = request.int("NumBikes") ?: 0,
            firstClass = request["FirstClass"]?.jsonPrimitive?.booleanOrNull ?: false,
            tariffScope = nets?.takeIf { it.isNotEmpty() } ?: listOf(stopId.split(":").getOrElse(1) { stopId }),
            validFrom = now,
            validTo = now.plusSeconds(VALIDITY_SECONDS),
        )
        trips[trip.id] = trip
        return JsonObject(checkInAnswer(trip))
    }

    private fun checkInAnswer(trip: Trip) = buildJsonObject {
        put("QrCode", Base64.getEncoder().encodeToString("CiBo;${trip.id};${trip.user.holder};${trip.validFrom};${trip.validTo}".encodeToByteArray()))
        put("TripId", trip.id)
        put("ValidFrom", trip.validFrom.toString())
        put("ValidTo", trip.validTo.toString())
        put("Holder", trip.user.holder)
        put("Dob", trip.user.dob)
        trip.user.gender?.let { put("Gender", it) }
        put("TariffScopeArea", trip.tariffScope.first())
        putJsonArray("TariffScope") { trip.tariffScope.forEach { add(it) } }
    }

    /** Confirms the trip, or with `Cancellation` true drops it without a ticket. */
    private fun checkInConfirmed(user: User, request: JsonObject): JsonObject {
        val tripId = request.string("TripId")
        val trip = openTrip(user, tripId) ?: return unknownTrip(tripId)
        if (request["Cancellation"]?.jsonPrimitive?.booleanOrNull == true) {
            trips.remove(trip.id)
        } else {
            trip.confirmed = true
        }
        return JsonObject(emptyMap())
    }

    /**
     * Closes a confirmed trip at the stop sent and bills it: one leg from the check-in stop, the fare
     * of the straight-line distance, and a refund of what goes beyond the day's cap.
     */
    private fun checkOut(user: User, request: JsonObject): JsonObject {
        val tripId = request.string("TripId")
        val trip = openTrip(user, tripId)?.takeIf { it.confirmed } ?: return unknownTrip(tripId)
        val arrival = request.string("CheckOutDate")?.let { runCatching { Instant.parse(it) }.getOrNull() }
            ?: Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val from = trip.coord
        val to = request.coord()
        val km = if (from != null && to != null) distanceKm(from, to) else 0.0
        val band = band(km)
        val cost = cost(band, trip)

        val sameDay = tickets.filter { it.trip.user.sub == user.sub && it.day == trip.validFrom.atOffset(ZoneOffset.UTC).toLocalDate() }
        val dayCentsBefore = sameDay.sumOf { it.cost.total - it.refundCents }
        val refund = min(cost.total, max(0, dayCentsBefore + cost.total - DAY_CAP_CENTS))
        val ticket = Ticket(
            id = nextTicketId++,
            orderId = nextOrderId++,
            trip = trip,
            destination = request.required("Stop"),
            destinationId = request.required("StopId"),
            arrival = arrival,
            km = km,
            band = band,
            cost = cost,
            refundCents = refund,
            dayCentsBefore = dayCentsBefore,
            dayKm = sameDay.sumOf { it.km } + km,
            dayTrips = sameDay.size + 1,
        )
        trips.remove(trip.id)
        tickets += ticket

        return buildJsonObject {
            put("ID", ticket.orderId)
            putJsonObject("Trip") {
                putJsonArray("Legs") {
                    add(buildJsonObject {
                        put("Origin", trip.stop)
                        put("OriginId", trip.stopId)
                        put("Departure", trip.validFrom.toString())
                        put("Destination", ticket.destination)
                        put("DestinationId", ticket.destinationId)
                        put("Arrival", arrival.toString())
                    })
                }
                put("Price", euro(cost.total))
                put("PriceCap", euro(DAY_CAP_CENTS))
                put("Refund", euro(refund))
            }
        }
    }

    /** Keeps the bundle with its trip, which must be an open trip of the user. */
    private fun trackingBundle(user: User, request: JsonObject): JsonObject {
        val tripId = request.string("tripId")
        val trip = openTrip(user, tripId) ?: return unknownTrip(tripId)
        bundles.getOrPut(trip.id) { mutableListOf() } += request
        return buildJsonObject { put("ReturnCode", 0) }
    }

    private fun openTrip(user: User, tripId: String?) = trips[tripId]?.takeIf { it.user.sub == user.sub }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Tickets
    //----------------------------------------------------------------------------------------------------------------------------------------

    /** The order windows (UTC days holding tickets) of the last `Days` days, today included. */
    private fun orderWindows(user: User, request: JsonObject): JsonObject {
        val today = LocalDate.now(ZoneOffset.UTC)
        val first = today.minusDays((request.int("Days") ?: 30).toLong() - 1)
        val days = tickets(user).map { it.day }.filter { it in first..today }.distinct().sorted()
        return buildJsonObject {
            putJsonArray("OrderWindows") {
                days.forEach { day ->
                    add(buildJsonObject {
                        put("ID", day.toEpochDay())
                        put("Start", day.atStartOfDay().toInstant(ZoneOffset.UTC).toString())
                        put("Days", 1)
                        put("Active", day == today)
                    })
                }
            }
        }
    }

    /** The tickets of one order window (`ID`), or of `From`..`To`; then `Index` and `MaxNumber`. */
    private fun myTickets(user: User, request: JsonObject): JsonObject {
        val window = request["ID"]?.jsonPrimitive?.longOrNull
        val selected = if (window != null) {
            tickets(user).filter { it.day.toEpochDay() == window }
        } else {
            tickets(user, request.string("From"), request.string("To"))
        }
        val page = selected.drop(request.int("Index") ?: 0).let { list -> request.int("MaxNumber")?.let { list.take(it) } ?: list }
        return buildJsonObject { putJsonArray("MyTickets") { page.forEach { add(ticketJson(it)) } } }
    }

    private fun ticketDetails(user: User, request: JsonObject): JsonObject {
        val id = request["ID"]?.jsonPrimitive?.longOrNull
        val ticket = tickets(user).firstOrNull { it.id == id } ?: return unknownTicket(id)
        return buildJsonObject { put("Ticket", ticketJson(ticket)) }
    }

    private fun ciBoTicketDetails(user: User, request: JsonObject): JsonObject {
        val id = request["ID"]?.jsonPrimitive?.longOrNull
        val ticket = tickets(user).firstOrNull { it.orderId == id } ?: return unknownTicket(id)
        val trip = ticket.trip
        val paid = ticket.cost.total - ticket.refundCents
        return buildJsonObject {
            putJsonObject("Ticket") {
                putTicketHead(ticket)
                putJsonArray("Trips") {
                    add(buildJsonObject {
                        put("TimeOrigin", ticket.departure.toString())
                        put("StopOrigin", trip.stopId)
                        put("StopNameOrigin", trip.stop)
                        put("TimeDestination", ticket.arrival.toString())
                        put("StopDestination", ticket.destinationId)
                        put("StopNameDestination", ticket.destination)
                        put("JourneyTariff", ticket.band.name)
                        put("JourneyTariffOrigin", trip.tariffScope.first())
                        put("ServiceClass", if (trip.firstClass) 1 else 2)
                        put("BasePrice", euro(ticket.band.adultCents))
                        put("PeriodOfValidity", VALIDITY_SECONDS)
                        put("LinearDistance", ticket.km)
                        put("DurationOfTrip", ChronoUnit.SECONDS.between(ticket.departure, ticket.arrival))
                        putJsonArray("TripPricePercentage") {
                            add(buildJsonObject {
                                put("Tariff", ticket.band.name)
                                put("KmPrice", if (ticket.km > 0) euro(ticket.cost.total) / ticket.km else 0.0)
                                put("Percent", 100.0)
                            })
                        }
                        put("PriceWithoutTripCap", euro(ticket.cost.total))
                        put("TripCapPrice", euro(DAY_CAP_CENTS))
                        put("PriceWithTripCap", euro(paid))
                        putJsonArray("Adults") { passengers(ticket, trip.numAdults, ticket.cost.adults) }
                        putJsonArray("Children") { passengers(ticket, trip.numChildren, ticket.cost.children) }
                        putJsonArray("Bikes") { passengers(ticket, trip.numBikes, ticket.cost.bikes) }
                        put("PRReduction", false)
                    })
                }
            }
        }
    }

    /** One entry for a group of [number] passengers whose part of the fare is [cents]; none for 0. */
    private fun JsonArrayBuilder.passengers(ticket: Ticket, number: Int, cents: Int) {
        if (number == 0) return
        add(buildJsonObject {
            put("Number", number)
            put("CommunityCap", euro(DAY_CAP_CENTS))
            put("CommunitySumBefore", euro(ticket.dayCentsBefore))
            put("AuthorityCap", euro(DAY_CAP_CENTS))
            put("AuthoritySumBefore", euro(ticket.dayCentsBefore))
            put("CountryCap", euro(DAY_CAP_CENTS))
            put("CountrySumBefore", euro(ticket.dayCentsBefore))
            put("PartialTripPrice", euro(cents))
            put("Percent", if (ticket.cost.total > 0) 100.0 * cents / ticket.cost.total else 0.0)
        })
    }

    /**
     * Best price for the tickets of `MatchedTimeFrom`..`MatchedTimeTo`: on each day whose fares add
     * up to more than the day cap, a day ticket replaces them. Message 1002: no tickets; 1003: the
     * period is still running; 1004: the period is over, the pricing final.
     */
    private fun bestPrice(user: User, request: JsonObject): JsonObject {
        val to = request.string("MatchedTimeTo")
        val selected = tickets(user, request.string("MatchedTimeFrom"), to)
        val (optimized, notOptimized) = selected.groupBy { it.day }.values
            .partition { day -> day.sumOf { it.cost.total } > DAY_CAP_CENTS }
        val startOfToday = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC)
        val message = when {
            selected.isEmpty() -> "1002"
            to != null && instant(to, end = true) <= startOfToday -> "1004"
            else -> "1003"
        }
        return buildJsonObject {
            putJsonArray("BestPriceResult") {
                add(buildJsonObject {
                    put("Message", message)
                    putJsonArray("OptimizedTickets") {
                        optimized.forEach { day ->
                            add(buildJsonObject {
                                put("PriceReduction", euro(day.sumOf { it.cost.total } - DAY_CAP_CENTS))
                                putJsonArray("ReplacedTickets") { day.forEach { add(bestPriceTicket(it)) } }
                                put("OptimizedTicketName", DAY_TICKET_NAME)
                                put("OptimizedTicketTotalPrice", euro(DAY_CAP_CENTS))
                            })
                        }
                    }
                    put("TotalPriceReduction", euro(optimized.sumOf { day -> day.sumOf { it.cost.total } - DAY_CAP_CENTS }))
                    put("TotalPriceCalculatedTicket", euro(selected.sumOf { it.cost.total }))
                    putJsonArray("NotOptimizedTickets") { notOptimized.flatten().forEach { add(bestPriceTicket(it)) } }
                })
            }
        }
    }

    private fun bestPriceTicket(ticket: Ticket) = buildJsonObject {
        put("TicketOrderID", ticket.orderId)
        put("TicketID", ticket.id)
        put("Datum", ticket.departure.toString())
        put("Price", euro(ticket.cost.total))
    }

    private fun unknownTicket(id: Long?) = error("Unknown ticket", "There is no ticket with id '$id'.", TICKET_NOT_FOUND)

    private fun tickets(user: User) = tickets.filter { it.trip.user.sub == user.sub }.sortedBy { it.departure }

    /** The user's tickets departing in from..to; a missing bound leaves that side open. */
    private fun tickets(user: User, from: String?, to: String?): List<Ticket> {
        val start = from?.let { instant(it, end = false) } ?: Instant.MIN
        val end = to?.let { instant(it, end = true) } ?: Instant.MAX
        return tickets(user).filter { it.departure >= start && it.departure < end }
    }

    /**
     * Reads an ISO instant, an ISO local date-time (UTC) or an ISO date: its start, or with [end]
     * the start of the next day, so that a date as upper bound takes in the whole day.
     */
    private fun instant(value: String, end: Boolean): Instant =
        runCatching { Instant.parse(value) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(value).toInstant(ZoneOffset.UTC) }.getOrNull()
            ?: runCatching { LocalDate.parse(value).let { if (end) it.plusDays(1) else it }.atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()
            ?: throw BadRequest("Not a date: '$value'")

    private fun ticketJson(ticket: Ticket) = buildJsonObject {
        putTicketHead(ticket)
        putJsonObject("Pricing") {
            put("FixPrice", euro(ticket.band.adultCents))
            put("DemandRate", 1.0)
            put("PriceLevel", ticket.band.name)
            put("Price", euro(ticket.cost.total))
            put("TravelKilometer", ticket.km)
            put("Kilometer", ticket.km)
            put("KilometerRounded", ceil(ticket.km))
            put("KilometerAccumulated", ticket.dayKm)
            put("DistancePrice", 0.0)
            putJsonArray("PriceOrderWindow") {
                add(buildJsonObject {
                    put("Duration", 1)
                    put("Trips", ticket.dayTrips)
                    put("Price", euro(ticket.cost.total))
                    put("PriceLevel", ticket.band.name)
                    put("PriceLevelCap", euro(DAY_CAP_CENTS))
                    put("Cap", euro(DAY_CAP_CENTS))
                    put("Accumulative", euro(ticket.dayCentsBefore + ticket.cost.total - ticket.refundCents))
                    put("OWID", ticket.day.toEpochDay())
                    put("OWStart", ticket.day.atStartOfDay().toInstant(ZoneOffset.UTC).toString())
                    put("PriceGuarantee", euro(DAY_CAP_CENTS))
                    put("DiscountLevel", 0.0)
                    put("PriceReduction", euro(ticket.refundCents))
                })
            }
            put("CostFirst", euro(ticket.cost.first))
            put("NumberFirst", if (ticket.trip.firstClass) ticket.trip.numAdults + ticket.trip.numChildren else 0)
            put("CostBike", euro(ticket.cost.bikes))
            put("NumberBike", ticket.trip.numBikes)
            put("CostChild", euro(ticket.cost.children))
            put("NumberChild", ticket.trip.numChildren)
            put("AdditionalPrice", 0.0)
        }
        put("TripId", ticket.trip.id)
        put("NumAdults", ticket.trip.numAdults)
        put("NumChildren", ticket.trip.numChildren)
        put("NumBikes", ticket.trip.numBikes)
    }

    private fun JsonObjectBuilder.putTicketHead(ticket: Ticket) {
        put("ID", ticket.id)
        put("Origin", ticket.trip.stop)
        put("Departure", ticket.departure.toString())
        put("Destination", ticket.destination)
        put("Arrival", ticket.arrival.toString())
        put("Price", euro(ticket.cost.total))
        put("Refund", euro(ticket.refundCents))
    }

    //endregion

    companion object {
        // MessageIDs as net.belteria.cibo.ErrorCode numbers them: Unauthorized, NoActiveCheckIn,
        // ActiveCheckIn, ActiveCheckInWithoutConfirmation.
        private const val UNAUTHORIZED = 10
        private const val NO_ACTIVE_CHECK_IN = 13
        private const val ACTIVE_CHECK_IN = 14
        private const val ACTIVE_CHECK_IN_WITHOUT_CONFIRMATION = 15
        // The stand-in's own MessageIDs, unknown to the library, which shows them as UnknownError.
        private const val BAD_REQUEST = -1000
        private const val TICKET_NOT_FOUND = -1100

        /** A ticket is valid for 7 hours from check-in. */
        private const val VALIDITY_SECONDS = 7 * 3600L

        private val TARIFF = listOf(
            Band("Kurzstrecke", 3.0, 190),
            Band("Preisstufe A", 10.0, 290),
            Band("Preisstufe B", 25.0, 560),
            Band("Preisstufe C", Double.MAX_VALUE, 980),
        )
        private const val CHILD_PERCENT = 60
        private const val FIRST_CLASS_SURCHARGE_PERCENT = 50
        private const val BIKE_CENTS = 180
        /** What a user pays at most per UTC day; the day ticket best price offers. */
        private const val DAY_CAP_CENTS = 1050
        private const val DAY_TICKET_NAME = "Tagesticket"

        private fun euro(cents: Int) = cents / 100.0

        private fun distanceKm(a: List<Double>, b: List<Double>): Double {
            fun rad(deg: Double) = deg * PI / 180
            val dLat = rad(b[0] - a[0])
            val dLon = rad(b[1] - a[1])
            val h = sin(dLat / 2) * sin(dLat / 2) + cos(rad(a[0])) * cos(rad(b[0])) * sin(dLon / 2) * sin(dLon / 2)
            return 2 * 6371.0 * asin(sqrt(h))
        }

        private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.contentOrNull

        private fun JsonObject.int(key: String) = this[key]?.jsonPrimitive?.intOrNull

        private fun JsonObject.required(key: String) = string(key) ?: throw BadRequest("Missing '$key'")

        /** The first `[lat, lon]` of the `coord` list, if any. */
        private fun JsonObject.coord(): List<Double>? =
            (this["coord"] as? JsonArray)?.firstOrNull()?.jsonArray?.mapNotNull { it.jsonPrimitive.doubleOrNull }?.takeIf { it.size == 2 }
    }
}
