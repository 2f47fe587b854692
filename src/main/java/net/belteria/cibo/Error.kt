/*
 * Serializable error with a numeric code, a message and an optional nested inner error.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.util.ErrorLocation
import net.belteria.cibo.util.i18n

@Serializable
data class Error(
    val code: Int,
    val message: String,
    val inner: Error? = null
) {

    /**
     * Stores code.code as the number and takes the message text from i18n, indexed by the code and
     * the optional location.
     */
    constructor(code: ErrorCode, location: ErrorLocation? = null, inner: Error? = null) : this(code.code, i18n[code, location], inner)

    fun toJson(): String = json.encodeToString(serializer(), this)
}
