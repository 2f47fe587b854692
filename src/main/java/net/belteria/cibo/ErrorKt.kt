@file:JvmName("ErrorKt")

package net.belteria.cibo

import kotlinx.serialization.json.Json
import net.belteria.common.http.HTTPStatusCode

/**
 * With encodeDefaults off, null defaults such as inner are left out of the output.
 */
internal val json = Json {
    encodeDefaults = false
}

/**
 * Unauthorized is matched before the general failure check; successful statuses return null.
 */
fun HTTPStatusCode.toError(): Error? {
    return when {
        this == HTTPStatusCode.unauthorized -> Error(ErrorCode.Unauthorized, inner = Error(code, codeWithMessage))
        this.isSuccessful.not() -> Error(ErrorCode.RequestFailed, inner = Error(code, codeWithMessage))
        else -> null
    }
}
