/*
 * Holds a token string with its expiry and converts it to and from JSON using the shared
 * non-strict configuration, writing the expiry as ISO 8601.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.jsonNonstrict

@Serializable
data class Token(
    val token: String,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val expiresOn: DateTime
) {
    fun toJson(): String = jsonNonstrict.encodeToString(serializer(), this)

    companion object {
        fun fromJson(json: String?): Token? {
            if (json == null) return null
            return try {
                jsonNonstrict.decodeFromString(serializer(), json)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
