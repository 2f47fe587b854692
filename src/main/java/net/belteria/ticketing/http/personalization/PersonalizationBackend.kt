/*
 * Stores a key and base URL and converts them to and from JSON through the shared
 * jsonTicketingParser and the class's generated serializer.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
class PersonalizationBackend(
    val key: String,
    val baseUrl: String
) {

    fun toJson(): String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }

    companion object {
        // Returns null if the string cannot be parsed.
        fun fromJson(str: String): PersonalizationBackend? {
            // runCatching turns any decoding exception, such as malformed JSON or a missing field,
            // into null.
            return jsonTicketingParser.runCatching {
                decodeFromString(serializer(), str)
            }.getOrNull()
        }
    }
}
