/*
 * Holds the connection settings for one EFA server and converts them to and from JSON through the
 * shared parser, while FromEfa builds a URLBuilder for a named request from them.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable
import net.belteria.common.http.URLBuilder
import net.belteria.common.http.URLProtocol
import net.belteria.common.util.jsonCommonParser

@Serializable
class EFA(
    val key: String,
    val protocol: String,
    val host: String,
    val path: String,
    val port: Int = 0,
    val usename: String? = null,
    val password: String? = null
) {

    var xmlEncoding: String = "8859-1"
    var urlEncoding: String = "8859-1"
    var timeZone: String = ""

    fun toJson(): String =
        jsonCommonParser.encodeToString(serializer(), this)

    companion object {
        // Any failure while decoding, including malformed JSON, gives null instead of an
        // exception.
        fun fromJson(str: String): EFA? =
            try {
                jsonCommonParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
    }
}

/**
 * The request name is appended after a slash, so path "efa" with request "trip" gives "efa/trip".
 */
fun URLBuilder.Companion.FromEfa(efa: EFA, requestName: String) =
    URLBuilder(
        protocol = URLProtocol.createOrDefault(efa.protocol),
        host = efa.host,
        port = efa.port,
        user = efa.usename,
        password = efa.password,
        encodedPath = efa.path + "/"+ requestName)
