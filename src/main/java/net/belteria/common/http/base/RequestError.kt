/*
 * Holds a serializable error with a code, message and optional nested error, converted to and from
 * JSON text.
 */
package net.belteria.common.http.base

import kotlinx.serialization.Serializable

@Serializable
data class RequestError(
    val code: ErrorCodes,
    val message: String,
    val inner: RequestError? = null) {

    fun toJson(): String {
        return json.encodeToString(serializer(), this)
    }

    companion object {
        // Builds a chain of errors that follows the throwable's causes
        internal fun fromThrowable(code: ErrorCodes, e: Throwable): RequestError {
            // Every link reuses the same code, and a null message becomes empty; an exception with
            // one cause gives two nested errors.
            return RequestError(code, e.message ?: "", if (e.cause == null) null else fromThrowable(code, e.cause!!))
        }

        fun fromJson(str: String): RequestError? {
            return try  {
                json.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                // Any decode failure gives null instead of throwing.
                null
            }
        }
    }

}
