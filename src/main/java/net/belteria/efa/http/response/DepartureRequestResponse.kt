/*
 * Models the decoded JSON reply to a departure request, holding locations and stop events plus the
 * EFAResponse error, server info, system messages and version, and builds it from raw text via
 * parse.
 */
package net.belteria.efa.http.response

import kotlinx.serialization.Serializable
import net.belteria.common.util.concurrent.freeze
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.http.EFAError
import net.belteria.efa.http.EFAResponse
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage
import net.belteria.efa.model.Location
import net.belteria.efa.model.StopEvent

/**
 * Every property has a default, so decoding accepts payloads that omit any field.
 */
@Serializable
data class DepartureRequestResponse(
    val locations: List<Location> = emptyList(),
    val stopEvents: List<StopEvent> = emptyList(),
    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EFASystemMessage> = emptyList(),
    override val version: String = "",
) : EFAResponse {

    companion object {
        /**
         * Returns null for null input or any decoding failure, so callers need only a null check.
         */
        fun parse(json:String?): DepartureRequestResponse? {

            if (json == null) {
                return null
            }

            return try {
                jsonNonstrict.decodeFromString(serializer(), json).freeze()
            } catch (e: Exception) {
                println(e)
                null
            }
        }
    }

}
