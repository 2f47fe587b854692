/*
 * Supplies the same German and English texts as BB2I18nSource, except that the UnknownError and
 * UserBlocked messages name another support contact. Lookups follow the same order: current
 * language, then German.
 */
package net.belteria.cibo.customizers.bb2

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.util.I18nSource
import net.belteria.cibo.util.I18nSource.Keys
import net.belteria.common.locale.currentLanguageCode

class RLGI18nSource: I18nSource {
    /**
     * A new BB2I18nSource is built only to read its table. Its outer and language maps are copied
     * before the two overrides, so that instance's maps stay unchanged.
     */
    private val translations = BB2I18nSource().translations.toMutableMap()
        .also { orig ->
            val de = (orig["de"] ?: emptyMap()).toMutableMap()
            mapOf(
                Keys.error(ErrorCode.UnknownError) to "Hoppla! Hier ist leider ein Fehler aufgetreten. Bitte versuchen Sie es erneut. Sollte das Problem dauerhaft bestehen kontaktieren Sie den Support unter etarif@region-bus.example oder 0180 6 11 22 33 (20 Cent/Verbindung aus allen deutschen Netzen).",
                Keys.error(ErrorCode.UserBlocked) to "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter etarif@region-bus.example oder 0180 6 11 22 33 (20 Cent/Verbindung aus allen deutschen Netzen)."
            ).also(de::putAll)
            orig["de"] = de

            val en = (orig["en"] ?: emptyMap()).toMutableMap()
            mapOf(
                Keys.error(ErrorCode.UnknownError) to "Oops! Sorry, an error has occurred here. Please try again. If the problem persists, please contact support at etarif@region-bus.example or 0180 6 11 22 33 (20 cents/connection from all German networks).",
                Keys.error(ErrorCode.UserBlocked) to "You are blocked in TicketShop. Please contact support at etarif@region-bus.example or 0180 6 11 22 33 (20 cents/connection from all German networks)."
            ).also(en::putAll)
            orig["en"] = en
        }


    /**
     * This is the same lookup as in BB2I18nSource: the current language map, then the "de" map,
     * which the initializer always stores, then null.
     */
    override fun get(key: String): String? {
        return translations[currentLanguageCode()]?.get(key)
            ?: translations["de"]!!.get(key)
    }

}
