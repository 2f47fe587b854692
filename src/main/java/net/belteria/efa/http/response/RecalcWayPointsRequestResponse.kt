/*
 * Decodes a JSON body into a serializable journey-recalculation response, whose fields default to
 * empty lists, null or an empty string when the JSON omits them.
 */
package net.belteria.efa.http.response

import kotlinx.serialization.Serializable
import net.belteria.common.util.concurrent.freeze
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.http.EFAError
import net.belteria.efa.http.EFAResponse
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage
import net.belteria.efa.model.Journey

@Serializable
data class RecalcWayPointsRequestResponse(
    val trips: List<Journey> = emptyList(),
    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EFASystemMessage> = emptyList(),
    override val version: String = "") : EFAResponse {

    companion object {
        /**
         * Returns null both for null input and for any decoding failure, so callers cannot tell
         * the two apart.
         */
        fun parse(json: String?): RecalcWayPointsRequestResponse? {
            if (json == null) {
                return null
            }

            var response: RecalcWayPointsRequestResponse? = null

            // Any exception from decoding or freezing is printed and swallowed, leaving the
            // response null.
            try {
                response = jsonNonstrict
                    .decodeFromString(serializer(), json)
                    .freeze()
            } catch (e: Exception) {
                println(e)
            }

            return response
        }
    }
}
