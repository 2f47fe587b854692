/*
 * Models the server's reply to an add-info request and builds it from a JSON string. Decoding uses
 * jsonNonstrict, constructor defaults fill fields the JSON lacks, and the decoded object is passed
 * through freeze before it is returned.
 */
package net.belteria.efa.http.response

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.concurrent.freeze
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.http.EFAError
import net.belteria.efa.http.EFAResponse
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage
import net.belteria.efa.model.Infos

@Serializable
data class AddInfoRequestRequestResponse(
    val infos: Infos = Infos(),
    @Serializable(with = ISO8601DateTimeSerializer::class) val timeStamp: DateTime? = null,
    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EFASystemMessage> = listOf(),
    override val version: String = ""
) : EFAResponse {

    companion object {
        fun parse(json: String?): AddInfoRequestRequestResponse? {
            if (json != null) {
                var response: AddInfoRequestRequestResponse? = null
                try {
                    // Any exception from decoding or freezing is printed and swallowed, so
                    // malformed JSON returns null, just as null input does.
                    response = freeze(jsonNonstrict.decodeFromString(serializer(), json))
                } catch (e: Exception) {
                    println(e)
                }
                return response
            } else {
                return null
            }
        }
    }
}
