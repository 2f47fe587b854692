/*
 * Models a trip request response (its journeys plus the shared response fields) and parses raw
 * JSON into it, returning null for missing input or any decoding failure.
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

/**
 * Every field has a default, so keys absent from the JSON decode to empty values.
 */
@Serializable
data class TripRequestResponse(
    val journeys: List<Journey> = listOf(),
    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EFASystemMessage> = listOf(),
    override val version: String = "",
) : EFAResponse {
    companion object {

        fun parse(json: String?): TripRequestResponse? {
            if(json == null) return null

            return try {
                jsonNonstrict.decodeFromString(serializer(), json).freeze()
            } catch (e: Exception){
                // Only the exception message is printed, so callers get the same null for bad JSON
                // as for null input.
                println(e.message)
                null
            }

        }
    }
}
