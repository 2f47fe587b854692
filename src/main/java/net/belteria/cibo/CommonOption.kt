/*
 * Holds a key/value string pair and converts it to and from JSON through the package-level json
 * instance.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable

@Serializable
data class CommonOption(val key: String, val value: String) {

    companion object {
        fun fromJson(str: String) = try {
            json.decodeFromString(CommonOption.serializer(), str)
        } catch (throwable: Throwable) {
            // Any failure while decoding, such as malformed input, gives null instead of an
            // exception.
            null
        }
    }

    fun toJson(): String {
        return json.encodeToString(CommonOption.serializer(), this)
    }
}
