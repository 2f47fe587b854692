package net.belteria.efa.http.response

import kotlinx.serialization.Serializable
import net.belteria.common.util.concurrent.freeze
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.http.EFAError
import net.belteria.efa.http.EFAResponse
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage
import net.belteria.efa.model.Location

/**
 * Every field has a default, so a response missing any key still decodes.
 */
@Serializable
data class StopFinderRequestResponse(
        val locations: List<Location> = listOf(),
        override val error: EFAError? = null,
        override val serverInfo: EFAServerInfo? = null,
        override val systemMessages: List<EFASystemMessage> = listOf(),
        override val version: String = ""
) : EFAResponse {
    companion object {
        fun parse(json: String?): StopFinderRequestResponse? {
            var response: StopFinderRequestResponse? = null
            if (json == null) return null
            try {
                // Any decoding failure is printed and swallowed, so callers see null both for a
                // null input and for malformed JSON. The decoded response is frozen before it is
                // returned.
                response = jsonNonstrict.decodeFromString(serializer(), json).freeze()
            } catch (e: Exception) {
                println(e)
            }

            return response

        }
    }
}
