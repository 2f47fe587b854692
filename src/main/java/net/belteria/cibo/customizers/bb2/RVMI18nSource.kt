/*
 * Supplies the same German and English texts as BB2I18nSource, except for the UnknownError and
 * UserBlocked messages. These name a support contact that differs from both the base and
 * RLGI18nSource. Lookups go to the current language first, then German.
 */
package net.belteria.cibo.customizers.bb2

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.util.I18nSource
import net.belteria.cibo.util.I18nSource.Keys
import net.belteria.common.locale.currentLanguageCode

class RVMI18nSource: I18nSource {
    /**
     * A fresh BB2I18nSource is created only to copy its table. Both the outer map and each
     * overridden language map are copied, so the two replaced entries never reach that instance.
     */
    private val translations = BB2I18nSource().translations.toMutableMap()
        .also { orig ->
            val de = (orig["de"] ?: emptyMap()).toMutableMap()
            mapOf(
                Keys.error(ErrorCode.UnknownError) to "Hoppla! Hier ist leider ein Fehler aufgetreten. Bitte versuchen Sie es erneut. Sollte das Problem dauerhaft bestehen kontaktieren Sie den Support unter etarif@city-bus.example oder 0180 6 11 22 33 (20 Cent/Verbindung aus allen deutschen Netzen).",
                Keys.error(ErrorCode.UserBlocked) to "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter etarif@city-bus.example oder 0180 6 11 22 33 (20 Cent/Verbindung aus allen deutschen Netzen)."
            ).also(de::putAll)
            orig["de"] = de

            val en = (orig["en"] ?: emptyMap()).toMutableMap()
            mapOf(
                Keys.error(ErrorCode.UnknownError) to "Oops! Sorry, an error has occurred here. Please try again. If the problem persists, please contact support at etarif@city-bus.example or 0180 6 11 22 33 (20 cents/connection from all German networks).",
                Keys.error(ErrorCode.UserBlocked) to "You are blocked in TicketShop. Please contact support at etarif@city-bus.example or 0180 6 11 22 33 (20 cents/connection from all German networks)."
            ).also(en::putAll)
            orig["en"] = en
        }


    /**
     * This resolves exactly like BB2I18nSource: the current language map, then the "de" map, which
     * is always present after initialization, then null when neither holds the key.
     */
    override fun get(key: String): String? {
        return translations[currentLanguageCode()]?.get(key)
            ?: translations["de"]!!.get(key)
    }

}
