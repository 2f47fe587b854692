/*
 * Builds a per-language text table by copying the table of BB2I18nSource and replacing its
 * unknown-error and blocked-user messages in German and English, then answers lookups for the
 * current language. The table is filled once, when the instance is made, and get only reads it.
 */
package net.belteria.cibo.customizers.bb2

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.util.I18nSource
import net.belteria.common.locale.currentLanguageCode

class VKUI18nSource : I18nSource {
    /**
     * toMutableMap makes a new outer map, so replacing the de and en entries leaves the base
     * instance's table untouched.
     */
    private val translations = BB2I18nSource().translations.toMutableMap().apply {
        // getOrElse gives an empty map if the base has no German entry, so de always exists
        // afterwards; the !! in get relies on this.
        this["de"] = getOrElse("de") { emptyMap() }.toMutableMap().apply {
            // putAll overwrites base entries that have the same key and keeps every other key.
            putAll(
                mapOf(
                    I18nSource.Keys.error(ErrorCode.UnknownError) to "Hoppla! Hier ist leider ein Fehler aufgetreten. Bitte versuchen Sie es erneut. Sollte das Problem dauerhaft bestehen kontaktieren Sie den Support unter service@fare-desk.example oder 0180 6 00 00 00 (20 Cent/Verbindung aus allen deutschen Netzen).",
                    I18nSource.Keys.error(ErrorCode.UserBlocked) to "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter service@fare-desk.example oder 0180 6 00 00 00 (20 Cent/Verbindung aus allen deutschen Netzen).",
                ),
            )
        }
        this["en"] = getOrElse("en") { emptyMap() }.toMutableMap().apply {
            putAll(
                mapOf(
                    I18nSource.Keys.error(ErrorCode.UnknownError) to "Oops! Sorry, an error has occurred here. Please try again. If the problem persists, please contact support at service@fare-desk.example or 0180 6 00 00 00 (20 cents/connection from all German networks).",
                    I18nSource.Keys.error(ErrorCode.UserBlocked) to "You are blocked in TicketShop. Please contact support at service@fare-desk.example or 0180 6 00 00 00 (20 cents/connection from all German networks).",
                ),
            )
        }
    }

    // Falls back to the German text when the current language has no entry
    override fun get(key: String): String? =
        translations[currentLanguageCode()]?.get(key) ?: translations["de"]!![key]
}
