/*
 * Holds the connection settings of one EFA backend as a serializable record. It can be written to
 * and read from JSON through the shared ticketing parser. It can also be turned into an EFA model
 * object for the EFA client code.
 */
package net.belteria.ticketing.http.efa

import kotlinx.serialization.Serializable
import net.belteria.efa.model.EFA
import net.belteria.ticketing.jsonTicketingParser

@Serializable
class EfaBackend(
    val key: String,
    val protocol: String,
    val host: String,
    val path: String,
    val port: Int = 0,
    val username: String? = null,
    val password: String? = null,
    var xmlEncoding: String = "8859-1",
    var urlEncoding: String = "8859-1",
    var timeZone: String = ""
) {
    fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)

    /**
     * Passes identity, address and credentials to the constructor, then sets the encodings and
     * time zone on the new object.
     */
    internal fun toEFA(): EFA {
        val efa = EFA(
            key = key,
            protocol = protocol,
            host = host,
            path = path,
            port = port,
            usename = username,
            password = password
        )
        efa.xmlEncoding = xmlEncoding
        efa.urlEncoding = urlEncoding
        efa.timeZone = timeZone
        return efa
    }

    companion object {
        /**
         * Any failure while decoding, such as malformed JSON, yields null instead of an exception.
         */
        fun fromJson(str: String): EfaBackend? {
            return runCatching { jsonTicketingParser.decodeFromString(serializer(), str) }.getOrNull()
        }
    }
}
