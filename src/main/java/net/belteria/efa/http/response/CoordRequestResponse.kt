/*
 * Models a server reply that holds a list of Location values alongside the error, server info,
 * system messages and version fields from EFAResponse. The companion's parse builds an instance
 * from JSON text.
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

/**
 * Every property has a default, so a JSON object with missing keys still decodes; for example, {}
 * gives an empty locations list.
 */
@Serializable
data class CoordRequestResponse(

    val locations: List<Location> = emptyList(),

    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EFASystemMessage> = emptyList(),
    override val version: String = ""
) : EFAResponse {
    companion object {

        /**
         * Returns null both for null input and for any exception during decoding, which is only
         * printed.
         */
        fun parse(json : String?) : CoordRequestResponse? {
            if(json == null) {
                return null
            }

            var response : CoordRequestResponse? = null
            try {
                response = jsonNonstrict
                    .decodeFromString(serializer(), json)
                    .freeze()
            } catch (e : Exception) {
                println(e)
            }
            return response
        }
    }
}
