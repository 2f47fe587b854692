/*
 * Turns an HTTP status into an Error, or null on success, and keeps the raw status as the inner
 * error.
 */
@file:JvmName("ErrorKt")

package net.belteria.cibo

import net.belteria.common.http.HTTPStatusCode

fun HTTPStatusCode.toError(): Error? {
    return when {
        // Unauthorized is matched before the generic failure branch, so it gets its own ErrorCode
        // instead of RequestFailed.
        this == HTTPStatusCode.Unauthorized -> Error(ErrorCode.Unauthorized, inner = Error(code, codeWithMessage))
        this.isSuccessful.not() -> Error(ErrorCode.RequestFailed, inner = Error(code, codeWithMessage))
        else -> null
    }
}
