/*
 * Stand-in for the personalization backend (`{baseUrl}/OData/Ticket`, `{baseUrl}/OData/TicketEntitlement`,
 * `{baseUrl}/TicketEntitlement`), which can't be had here. It keeps in memory, per bearer token,
 * what net.belteria.ticketing's http/personalization requests send: tickets (Usage 0 favourites,
 * 2 saved external products) and uploaded entitlement images. An entitlement becomes eligible only
 * when the test's own call [PersonalizationServer.approveEntitlement] approves it for some products,
 * as the operator who checks the permit would. Errors come as OData `{"error": {"code", "message"}}`
 * with an HTTP error status, a missing bearer token as HTTP 401.
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * A local personalization backend on 127.0.0.1 and a free port. Hand
 * `PersonalizationBackend(key, baseAddress)` to the code.
 */
class PersonalizationServer {
    private class Entitlement(val id: Long, val owner: String, val annotation: String, val image: ByteArray, val created: Instant) {
        var eligibleUntil: Instant? = null
    }

    /** Tickets as sent, with the ID and Created the server gives them, by owner (bearer token). */
    private val tickets = mutableListOf<Pair<String, JsonObject>>()
    private val entitlements = mutableListOf<Entitlement>()
    private var nextId = 1L

    private var server: HttpServer? = null

    /** `http://127.0.0.1:{port}`, once started. */
    val baseAddress: String get() = "http://127.0.0.1:${port}"

    val port: Int get() = server?.address?.port ?: error("not started")

    fun start(): PersonalizationServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            it.start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // region the test's own calls

    /**
     * Approves an uploaded entitlement until [eligibleUntil] for the products [ticketKeys] (their
     * EFA ids), which are added as its tickets (Usage 1); false if there is no such upload.
     */
    @Synchronized
    fun approveEntitlement(entitlementId: Long, eligibleUntil: Instant, ticketKeys: List<String>): Boolean {
        val entitlement = entitlements.firstOrNull { it.id == entitlementId } ?: return false
        entitlement.eligibleUntil = eligibleUntil
        ticketKeys.forEach { key ->
            tickets += entitlement.owner to buildJsonObject {
                put("ID", nextId++)
                put("UserID", userIdOf(entitlement.owner))
                put("TicketEntitlementID", entitlement.id)
                put("Key", key)
                put("Created", StubHttp.iso(Instant.now()))
                put("Usage", 1)
            }
        }
        return true
    }

    /** The uploaded image of an entitlement, as it arrived. */
    @Synchronized
    fun entitlementImage(entitlementId: Long): ByteArray? = entitlements.firstOrNull { it.id == entitlementId }?.image

    // endregion

    // region requests

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val owner = StubHttp.bearerToken(exchange) ?: return StubHttp.respond(exchange, 401, "")
        val path = exchange.requestURI.path.trimEnd('/')
        val query = exchange.requestURI.rawQuery?.let { URLDecoder.decode(it, "UTF-8") } ?: ""
        val deleteId = Regex("/OData/Ticket\\((\\d+)\\)$").find(path)?.groupValues?.get(1)?.toLong()
        try {
            when {
                path.endsWith("/OData/Ticket") && exchange.requestMethod == "GET" -> listTickets(exchange, owner, query)
                path.endsWith("/OData/Ticket") && exchange.requestMethod == "POST" -> saveTicket(exchange, owner)
                deleteId != null && exchange.requestMethod == "DELETE" -> deleteTicket(exchange, owner, deleteId)
                path.endsWith("/OData/TicketEntitlement") && exchange.requestMethod == "GET" -> listEntitlements(exchange, owner)
                path.endsWith("/TicketEntitlement") && exchange.requestMethod == "POST" -> uploadEntitlement(exchange, owner)
                else -> odataError(exchange, 404, "NotFound", "No resource at $path")
            }
        } catch (e: IllegalArgumentException) {
            odataError(exchange, 400, "BadRequest", e.message ?: "")
        }
    }

    /** `GET OData/Ticket/?$count=true&$filter=(Usage eq N)&$orderby=Created desc&$skip=K`. */
    private fun listTickets(exchange: HttpExchange, owner: String, query: String) {
        // Only the `Usage eq N` part of $filter is read, and $top is never applied. Any other
        // filter term or page size the client sends leaves the list unnarrowed, unlike an OData
        // service, which applies both.
        val usage = Regex("Usage eq (\\d+)").find(query)?.groupValues?.get(1)?.toInt()
        val skip = Regex("\\\$skip=(\\d+)").find(query)?.groupValues?.get(1)?.toInt() ?: 0
        val found = tickets.filter { (o, t) -> o == owner && (usage == null || t["Usage"]?.jsonPrimitive?.intOrNull == usage) }
            .map { it.second }
            .let { list -> if (query.contains("Created desc")) list.sortedByDescending { it.id() } else list.sortedBy { it.id() } }
        StubHttp.respondJson(exchange, buildJsonObject {
            if (query.contains("\$count=true")) put("@odata.count", found.size)
            put("value", JsonArray(found.drop(skip)))
        })
    }

    /** `POST OData/Ticket` with a ticket → the ticket as kept, with its new ID and Created. */
    private fun saveTicket(exchange: HttpExchange, owner: String) {
        val sent = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        if (sent["UserID"]?.jsonPrimitive?.longOrNull == null) return odataError(exchange, 400, "BadRequest", "UserID is required")
        val kept = JsonObject(sent + mapOf("ID" to JsonPrimitive(nextId++), "Created" to JsonPrimitive(StubHttp.iso(Instant.now()))))
        tickets += owner to kept
        StubHttp.respondJson(exchange, kept, 201)
    }

    /** `DELETE OData/Ticket(id)` → the deleted id as a JSON string. */
    private fun deleteTicket(exchange: HttpExchange, owner: String, id: Long) {
        val removed = tickets.removeAll { (o, t) -> o == owner && t.id() == id }
        if (!removed) return odataError(exchange, 404, "NotFound", "No ticket $id")
        StubHttp.respondJson(exchange, JsonPrimitive(id.toString()))
    }

    /** `GET OData/TicketEntitlement/?$expand=Ticket&$select=…` → the owner's entitlements with their tickets. */
    private fun listEntitlements(exchange: HttpExchange, owner: String) {
        StubHttp.respondJson(exchange, buildJsonObject {
            put("value", JsonArray(entitlements.filter { it.owner == owner }.map { e ->
                buildJsonObject {
                    put("ID", e.id)
                    put("UserID", userIdOf(owner))
                    put("Annotation", e.annotation)
                    put("EligibleUntil", e.eligibleUntil?.let { JsonPrimitive(StubHttp.iso(it)) } ?: JsonNull)
                    put("Created", StubHttp.iso(e.created))
                    // The tickets are always inlined here, whatever $expand asks for. An OData
                    // service inlines a navigation property only when it is expanded.
                    put("Ticket", JsonArray(tickets.filter { (o, t) ->
                        o == owner && t["TicketEntitlementID"]?.jsonPrimitive?.longOrNull == e.id
                    }.map { it.second }))
                }
            }))
        })
    }

    /** `POST TicketEntitlement`, multipart, one entitlement per file part → `[ids]`. */
    private fun uploadEntitlement(exchange: HttpExchange, owner: String) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")
            ?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
            ?: return odataError(exchange, 400, "BadRequest", "Not a multipart upload")
        val files = multipartParts(exchange.requestBody.readBytes(), boundary)
        if (files.isEmpty()) return odataError(exchange, 400, "BadRequest", "No file")
        val ids = files.map { (headers, content) ->
            val name = Regex("filename=\"?([^\";\\r\\n]+)").find(headers)?.groupValues?.get(1) ?: "upload"
            Entitlement(nextId++, owner, name, content, Instant.now()).also { entitlements += it }.id
        }
        StubHttp.respondJson(exchange, JsonArray(ids.map { JsonPrimitive(it) }))
    }

    // endregion

    /** The user id the owner's tickets carry (0 before the first one). */
    private fun userIdOf(owner: String): Long =
        tickets.firstOrNull { it.first == owner }?.second?.get("UserID")?.jsonPrimitive?.longOrNull ?: 0L

    private fun odataError(exchange: HttpExchange, status: Int, code: String, message: String) =
        StubHttp.respondJson(exchange, buildJsonObject {
            putJsonObject("error") {
                put("code", code)
                put("message", message)
            }
        }, status)
}

/** The parts of a multipart body that have content: their header block (as text) and bytes. */
private fun multipartParts(body: ByteArray, boundary: String): List<Pair<String, ByteArray>> {
    // ISO-8859-1 maps every byte to one char, so indexes in the text are indexes in the bytes.
    val text = String(body, Charsets.ISO_8859_1)
    return text.split("--$boundary").mapNotNull { part ->
        val headerEnd = part.indexOf("\r\n\r\n")
        if (headerEnd < 0) return@mapNotNull null
        val content = part.substring(headerEnd + 4).removeSuffix("\r\n")
        part.substring(0, headerEnd) to content.toByteArray(Charsets.ISO_8859_1)
    }
}

private fun JsonObject.id(): Long = this["ID"]?.jsonPrimitive?.longOrNull ?: 0L
