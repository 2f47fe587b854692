/*
 * Shared by the stand-ins of the shop and personalization backends (ShopServer, PersonalizationServer):
 * bearer tokens, ISO 8601 instants and plain HTTP answers.
 */
package server

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonElement
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal object StubHttp {
    /** The token of an `Authorization: Bearer …` header, null when there is none. */
    fun bearerToken(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    /** An instant as the client's ISO 8601 parser reads it (`…Z`). */
    fun iso(instant: Instant): String = DateTimeFormatter.ISO_INSTANT.format(instant)

    /** The ISO 8601 forms the client writes: `Z`, `+0000` (with milliseconds), an offset, or local time. */
    fun parseInstant(text: String): Instant? = runCatching {
        when {
            text.isEmpty() -> null
            text.endsWith("Z") -> Instant.parse(text)
            text.contains("+0000") -> Instant.parse(text.replace("+0000", "Z"))
            Regex("[+-]\\d\\d:?\\d\\d$").containsMatchIn(text.substringAfter('T')) ->
                OffsetDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX]")).toInstant()
            else -> LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant()
        }
    }.getOrNull()

    fun respondJson(exchange: HttpExchange, json: JsonElement, status: Int = 200) =
        respond(exchange, status, json.toString(), "application/json")

    fun respond(exchange: HttpExchange, status: Int, text: String, contentType: String = "text/plain") {
        val bytes = text.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "$contentType; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }
}
