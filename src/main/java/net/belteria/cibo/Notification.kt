/*
 * Defines a serializable notification message and the actions a user can pick on it, each
 * convertible to and from a JSON string through the shared json instance. Notifications are built
 * through create, which stores a NotificationCode's integer and derives a localized text from the
 * same code, stop and durations. Both fromJson decoders return null instead of throwing.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.cibo.util.i18n

@Serializable
data class Notification(
    val code: Int,
    val text: String,
    val isForcedCheckOut: Boolean,
    val stop: Stop? = null,
    val maxDuration: Int = -1,
    val currentDuration: Int = -1,
    val actions: List<Action>? = null,
) {
    fun toJson(): String {
        return json.encodeToString(this)
    }

    companion object {
        fun fromJson(str: String): Notification? {
            // Any Throwable, such as malformed JSON or a missing required field, is caught and
            // turned into null, so callers must check the result.
            return try {
                return json.decodeFromString(str)
            } catch (e: Throwable) {
                null
            }
        }

        internal fun create(
            code: NotificationCode,
            isForcedCheckOut: Boolean,
            stop: Stop? = null,
            maxDuration: Int = -1,
            currentDuration: Int = -1,
            actions: List<Action>? = null,
        ): Notification {
            // The text is computed once here from the values stored below, so it stays consistent
            // with them.
            val text = i18n.get(
                code = code,
                stop = stop,
                maxDuration = maxDuration,
                currentDuration = currentDuration,
            )

            return Notification(
                code = code.code,
                text = text,
                isForcedCheckOut = isForcedCheckOut,
                stop = stop,
                maxDuration = maxDuration,
                currentDuration = currentDuration,
                actions = actions,
            )
        }
    }

    @Serializable
    data class Action(val title: String, val code: Int) {
        fun toJson(): String {
            return json.encodeToString(this)
        }

        companion object {
            /**
             * Titles are looked up once, when the companion is first used. If i18n has no entry,
             * the English literal is used.
             */
            val continueJourney = Action(
                title = i18n.get("Notification.Action.Continue") ?: "Continue",
                code = 0,
            )
            val checkOut = Action(title = i18n.get("Notification.Action.CheckOut") ?: "CheckOut", code = 1)

            fun fromJson(str: String): Action? {
                return try {
                    return json.decodeFromString(str)
                } catch (e: Throwable) {
                    null
                }
            }
        }
    }
}
