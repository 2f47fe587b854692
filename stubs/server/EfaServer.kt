/*
 * Stand-in for an EFA timetable server (the `{path}/XML_*_REQUEST` interface, `outputFormat=RapidJSON`),
 * which can't be had here. It serves a small stop data set kept beside this file (stops.json) and
 * answers from the request's own parameters: the stop finder by name (type any/stop) or by
 * coordinate. Ticketing's requests (stop zone, ticket details, product instance, ticket type, ticket
 * product, tariff area) are answered from a small tariff data set beside it (tariff.json).
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * A local EFA server on 127.0.0.1 and a free port. [path] is the EFA's path ("/efa" gives
 * `/efa/XML_STOPFINDER_REQUEST`); a coordinate search finds the stops within [radius] metres.
 */
class EfaServer(
    val path: String = "/efa",
    dataFile: File = File("stubs/server/stops.json"),
    private val radius: Double = 1000.0,
    tariffFile: File = File("stubs/server/tariff.json"),
) {
    private class Stop(val id: String, val name: String, val place: String, val lat: Double, val lon: Double, val data: JsonObject)

    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val places = data.getValue("places").jsonArray.map { it.jsonObject }
    private val stops = data.getValue("stops").jsonArray.map {
        val o = it.jsonObject
        val coord = o.getValue("coord").jsonArray
        Stop(o.str("id"), o.str("name"), o.str("place"), coord[0].jsonPrimitive.double, coord[1].jsonPrimitive.double, o)
    }

    private val tariff = Json.parseToJsonElement(tariffFile.readText()).jsonObject
    private val tickets = tariff.getValue("tickets").jsonArray.map { it.jsonObject }
    private val zones = tariff.getValue("zones").jsonArray.map { it.jsonObject }
    private val instances = tariff.getValue("instances").jsonArray.map { it.jsonObject }

    private var server: HttpServer? = null

    /** `http://127.0.0.1:{port}`, once started. */
    val baseAddress: String get() = "http://127.0.0.1:${port}"

    val port: Int get() = server?.address?.port ?: error("not started")

    fun start(): EfaServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { exchange -> exchange.use { handle(it) } }
            it.start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // region requests

    private fun handle(exchange: HttpExchange) {
        val uriPath = exchange.requestURI.path
        val requestName = uriPath.substringAfterLast('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }.groupBy({ it.first }, { it.second }).mapValues { it.value.first() }

        val (status, answer) = when {
            uriPath != "$path/$requestName" -> 404 to efaError("unknown path $uriPath")
            query["outputFormat"] != "RapidJSON" -> 400 to efaError("outputFormat '${query["outputFormat"]}' not supported")
            query["coordOutputFormat"]?.startsWith("WGS84") == false ->
                400 to efaError("coordOutputFormat '${query["coordOutputFormat"]}' not supported")
            else -> when (requestName) {
                "XML_STOPFINDER_REQUEST" -> 200 to stopFinder(query)
                "XML_STOPZONE_REQUEST" -> stopZone(query)
                "XML_TICKETDETAILS_REQUEST" -> ticketDetails(query)
                "XML_PRODUCTINSTANCE_REQUEST" -> 200 to productInstance(query)
                "XML_TICKETTYPE_REQUEST" -> ticketList(query) { it.str("type") == query["type"] }
                "XML_TICKETPRODUCT_REQUEST" -> ticketList(query) { it.str("product") == query["ticketID"] }
                "XML_TARIFFAREA_REQUEST" -> ticketList(query) { t ->
                    t.str("product") == query["ticketID"] && t.str("priceLevel") == query["priceLevel"] &&
                        (query["startTariffArea"] == null || t.getValue("relationKeys").jsonArray.any {
                            it.jsonObject["areas"]?.jsonArray?.any { a -> a.jsonObject.str("id") == query["startTariffArea"] } == true
                        })
                }
                else -> 404 to efaError("unknown request $requestName")
            }
        }
        val bytes = answer.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** `name_sf`/`type_sf`: any or stop by name, coord as `x:y:MAP` (WGS84 or MRCV). */
    private fun stopFinder(query: Map<String, String>): JsonObject {
        val name = query["name_sf"]
        val type = query["type_sf"]
        if (name.isNullOrBlank()) return systemMessage(-8010, "name_sf missing")
        val locations = when (type) {
            "any", "stop" -> byName(name, type == "any")
            "coord" -> {
                val wgs84 = parseCoord(name) ?: return systemMessage(-8012, "coordinate '$name' not understood")
                byCoordinate(wgs84.first, wgs84.second)
            }
            else -> return systemMessage(-8010, "type_sf '$type' not supported")
        }
        return answer { putJsonArray("locations") { locations.forEach { add(it) } } }
    }

    /** Every word of the search must occur in "place, name"; places themselves match only for type any. */
    private fun byName(search: String, any: Boolean): List<JsonObject> {
        val words = search.lowercase().split(' ', ',').filter { it.isNotEmpty() }
        fun quality(full: String, short: String): Int {
            val f = full.lowercase()
            return when {
                !words.all { f.contains(it) } -> 0
                f == search.lowercase() || short.equals(search, ignoreCase = true) -> 1000
                f.startsWith(words.first()) || short.lowercase().startsWith(words.first()) -> 950
                else -> 900
            }
        }
        val found = stops.map { it to quality("${it.place}, ${it.name}", it.name) }.filter { it.second > 0 }
            .map { (stop, q) -> q to location(stop, q) }
            .plus(if (any) places.map { it to quality(it.str("name"), it.str("name")) }.filter { it.second > 0 }
                .map { (place, q) -> q to locality(place, q) } else emptyList())
            .sortedByDescending { it.first }
        return found.mapIndexed { i, (_, l) -> if (i == 0) JsonObject(l + ("isBest" to JsonPrimitive(true))) else l }
    }

    private fun byCoordinate(lat: Double, lon: Double): List<JsonObject> =
        stops.map { it to distance(lat, lon, it.lat, it.lon) }.filter { it.second <= radius }.sortedBy { it.second }
            .map { (stop, d) -> location(stop, 0, d.roundToInt()) }

    // endregion

    // region tariff requests

    /** `name_szi` (a stop id) and `pricelevel`: the stop with its zones per tariff authority. */
    private fun stopZone(query: Map<String, String>): Pair<Int, JsonObject> {
        val stop = stops.firstOrNull { it.id == query["name_szi"] }
            ?: return 200 to systemMessage(-8011, "stop '${query["name_szi"]}' unknown")
        val infos = zones.filter { it.str("stop") == stop.id && (query["pricelevel"] == null || it.str("pricelevel") == query["pricelevel"]) }
            .map { JsonObject(it - "stop") }
        return 200 to answer {
            putJsonArray("stops") {
                add(buildJsonObject {
                    put("id", stop.id)
                    put("name", stop.name)
                    put("placeName", stop.place)
                    put("zoneInfos", JsonArray(infos))
                })
            }
        }
    }

    /** `ticketID`, `tariff`, `date`/`time` (`yyyyMMdd`/`HHmm`, UTC): the ticket, valid from then for its minutes. */
    private fun ticketDetails(query: Map<String, String>): Pair<Int, JsonObject> {
        val ticket = tickets.firstOrNull { it.str("id") == query["ticketID"] && it.str("tariff").equals(query["tariff"], true) }
            ?: return 200 to systemMessage(-8020, "ticket '${query["ticketID"]}' unknown")
        return 200 to answer { put("ticket", ticketAt(ticket, query)) }
    }

    /** `pricelevel`, `productId`, `tariffAuthority`: the product's instances. */
    private fun productInstance(query: Map<String, String>): JsonObject = answer {
        putJsonArray("instances") {
            instances.filter {
                it.str("productId") == query["productId"] && it.str("authority").equals(query["tariffAuthority"], true) &&
                    (query["pricelevel"] == null || it.str("pricelevel") == query["pricelevel"])
            }.forEach { add(JsonObject(it - "productId" - "authority")) }
        }
    }

    /** The tickets of `tariff` that [match] the request; none gives an empty list, as EFA answers. */
    private fun ticketList(query: Map<String, String>, match: (JsonObject) -> Boolean): Pair<Int, JsonObject> {
        if (query["tariff"].isNullOrEmpty()) return 200 to systemMessage(-8021, "tariff missing")
        val found = tickets.filter { it.str("tariff").equals(query["tariff"], true) && match(it) }
        return 200 to answer { putJsonArray("tickets") { found.forEach { add(ticketAt(it, query)) } } }
    }

    private fun ticketAt(ticket: JsonObject, query: Map<String, String>): JsonObject {
        val from = (query["date"] ?: query["itdDate"])?.let { d ->
            val t = query["time"]?.padStart(4, '0') ?: "0000"
            OffsetDateTime.of(d.substring(0, 4).toInt(), d.substring(4, 6).toInt(), d.substring(6, 8).toInt(),
                t.substring(0, 2).toInt(), t.substring(2, 4).toInt(), 0, 0, ZoneOffset.UTC)
        } ?: OffsetDateTime.now(ZoneOffset.UTC).withSecond(0).withNano(0)
        val minutes = ticket.getValue("validMinutes").jsonPrimitive.content.toLong()
        return JsonObject(ticket - "product" - "type" - "tariff" + mapOf(
            "validFrom" to JsonPrimitive(StubHttp.iso(from.toInstant())),
            "validTo" to JsonPrimitive(StubHttp.iso(from.plusMinutes(minutes).toInstant())),
            "currency" to JsonPrimitive("EUR"),
            "priceNetto" to JsonPrimitive(Math.round(ticket.getValue("priceBrutto").jsonPrimitive.double / 1.07 * 100) / 100.0),
        ))
    }

    // endregion

    // region answers

    private fun location(stop: Stop, quality: Int, distance: Int? = null) = buildJsonObject {
        put("id", stop.id)
        put("isGlobalId", true)
        put("name", "${stop.place}, ${stop.name}")
        put("disassembledName", stop.name)
        putJsonArray("coord") { add(stop.lat); add(stop.lon) }
        put("type", "stop")
        put("matchQuality", quality)
        put("isBest", false)
        put("productClasses", stop.data.getValue("productClasses"))
        places.firstOrNull { it.str("name") == stop.place }?.let { put("parent", locality(it, 0)) }
        putJsonObject("properties") {
            stop.data["properties"]?.jsonObject?.forEach { (k, v) -> put(k, v) }
            put("STOP_NAME_WITH_PLACE", "${stop.place}, ${stop.name}")
            distance?.let { put("distance", it) }
        }
    }

    private fun locality(place: JsonObject, quality: Int) = buildJsonObject {
        put("id", place.str("id"))
        put("name", place.str("name"))
        put("disassembledName", place.str("name"))
        put("coord", place.getValue("coord"))
        put("type", "locality")
        put("matchQuality", quality)
        put("isBest", false)
    }

    private fun answer(systemMessages: List<JsonObject> = emptyList(), body: JsonObjectBuilder.() -> Unit) = buildJsonObject {
        put("version", VERSION)
        putJsonObject("serverInfo") {
            put("controllerVersion", VERSION)
            put("serverID", "efa-stand-in")
            put("virtDir", path.trim('/'))
            put("serverTime", StubHttp.iso(OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toInstant()))
            // calcTime is always 0.1 in this stub, whereas an EFA server reports how long it took
            // to compute the answer, so the value changes from one request to the next.
            put("calcTime", 0.1)
        }
        put("systemMessages", JsonArray(systemMessages))
        body()
    }

    /** What EFA answers a request it cannot run: `error{message, versions}`. */
    private fun efaError(message: String) = buildJsonObject {
        putJsonObject("error") {
            put("message", message)
            putJsonObject("versions") {
                put("controller", VERSION)
                put("interfaceMax", VERSION)
                put("interfaceMin", VERSION)
            }
        }
    }

    /** A request EFA runs but whose parameters it can't use: an error in `systemMessages` and no locations. */
    private fun systemMessage(code: Int, text: String) = answer(listOf(buildJsonObject {
        put("type", "error")
        put("module", "BROKER")
        put("code", code)
        put("subType", "")
        put("error", "")
        put("text", text)
    })) { put("locations", JsonArray(emptyList())) }

    // endregion

    // region coordinates

    /** `x:y:MAP` to (lat, lon): WGS84 as longitude:latitude, MRCV as EFA's mirrored web mercator metres. */
    private fun parseCoord(s: String): Pair<Double, Double>? {
        val parts = s.split(':')
        if (parts.size != 3) return null
        val x = parts[0].toDoubleOrNull() ?: return null
        val y = parts[1].toDoubleOrNull() ?: return null
        return when {
            parts[2].startsWith("WGS84") -> y to x
            parts[2] == "MRCV" -> {
                val lat = atan(exp((12_000_000 - y) / HALF_CIRCUMFERENCE * PI)) * 360 / PI - 90
                lat to x * 180 / HALF_CIRCUMFERENCE
            }
            else -> null
        }
    }

    /** Great-circle distance in metres. */
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p = PI / 180
        val a = 0.5 - cos((lat2 - lat1) * p) / 2 + cos(lat1 * p) * cos(lat2 * p) * (1 - cos((lon2 - lon1) * p)) / 2
        return 12_742_000 * asin(sqrt(a))
    }

    // endregion

    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    companion object {
        const val VERSION = "10.2.11.46"
        private const val HALF_CIRCUMFERENCE = 20_037_508.34
    }
}
