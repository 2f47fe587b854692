/*
 * Describes a GET request whose decoded reply holds a list of locations, optional server info,
 * system messages and a version string. Response.parse builds that reply from a JSON string and
 * returns null instead of throwing when the input is null or cannot be decoded.
 */
package net.belteria.efa.http.request

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.common.util.concurrent.freeze
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage
import net.belteria.efa.model.Location

class StopFinderRequest : GetRequest<StopFinderRequest.Response>() {
    override val responseSerializer: KSerializer<Response>
        get() = Response.serializer()
    /**
     * No request body is sent, so there is no payload serializer.
     */
    override val payloadSerializer: KSerializer<Nothing>?
        get() = null

    override val endPoint: String = ""
    override val logTag = "StopFinderRequest"

    /**
     * Every field has a default, so keys absent from the JSON decode to empty lists, a null server
     * info or an empty version.
     */
    @Serializable
    data class Response(
        val locations: List<Location> = emptyList(),
        val serverInfo: EFAServerInfo? = null,
        val systemMessages: List<EFASystemMessage> = emptyList(),
        val version: String = "",
    ) : Request.Response {
        /**
         * Starts as null and can only be assigned from inside Response.
         */
        override var error: ResponseError? = null
            private set

        companion object {
            fun parse(json: String?): Response? {
                if (json == null) return null
                return try {
                    jsonNonstrict.decodeFromString(serializer(), json).freeze()
                } catch (e: Exception) {
                    // Any decoding exception is printed and swallowed, so callers get null for
                    // malformed JSON exactly as for null input.
                    println(e)
                    null
                }
            }
        }
    }
}
