/*
 * Resolves translated strings through the single abstract lookup get(key), building its keys from
 * error and notification codes with Keys. Error text falls back from a location-specific key to a
 * code-only key and then to UnknownError, and gets its numeric code appended. Notification text
 * has its placeholder tokens replaced with durations and the stop name.
 */
package net.belteria.cibo.util

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop

interface I18nSource {
    /**
     * Throws only when even the UnknownError key is missing; with a null location the first two
     * lookups use the same key.
     */
    operator fun get(code: ErrorCode, location: ErrorLocation? = null, errorCode: Int? = code.code): String {
        val errorLocationKey = get(Keys.error(code, location))
        if (errorLocationKey == null) {
            val errorCodeKey = get(Keys.error(code))
            if (errorCodeKey == null) {
                val unknownErrorKey = get(Keys.error(ErrorCode.UnknownError))
                if (unknownErrorKey == null) {
                    throw IllegalStateException("No translation for required key '${Keys.error(ErrorCode.UnknownError)}' found")
                } else {
                    return appendCode(errorCode, unknownErrorKey)
                }
            } else {
                return appendCode(errorCode, errorCodeKey)
            }
        } else {
            return appendCode(errorCode, errorLocationKey)
        }
    }

    /**
     * For example, code 42 turns "Failed" into "Failed (Code 42)".
     */
    private fun appendCode(code: Int?, s: String) = s + " (Code ${code})"

    fun get(
        code: NotificationCode,
        stop: Stop? = null,
        maxDuration: Int = -1,
        currentDuration: Int = -1
    ): String {
        val translation = get(Keys.notification(code))
        checkNotNull(translation) { "Could not find translation for notification $code" }
        // Each placeholder is replaced in turn, so maxDuration 30 and currentDuration 10 give a
        // remaining value of 20, and a null stop gives an empty name.
        return mapOf(
            Keys.maxDurationKey to maxDuration.toString(),
            Keys.currentDurationKey to currentDuration.toString(),
            Keys.remainingDurationKey to (maxDuration - currentDuration).toString(),
            Keys.stopKey to (stop?.name ?: "")
        ).entries.fold(translation) { acc, entry ->
            acc.replace(entry.key, entry.value)
        }
    }

    fun get(key: String): String?

    fun has(key: String) = get(key) != null

    object Keys {
        fun error(code: ErrorCode, location: ErrorLocation? = null) = when {
            location == null -> "Error_${code.name}"
            else -> "Error_${code.name}_${location.name}"
        }

        fun notification(code: NotificationCode) = "Notification_${code.name}"

        /**
         * Tokens are matched literally by replace in the notification get.
         */
        const val maxDurationKey = "%MaxDuration%"
        const val currentDurationKey = "%CurrentDuration%"
        const val remainingDurationKey = "%RemainingDuration%"
        const val stopKey = "%Stop%"
    }
}
