/*
 * Builds a per-language text table from the default I18nDefaultImpl table and adds or replaces
 * German and English texts for location spoofing, stops outside the fare area, unknown errors,
 * blocked users and leaving the fare area. Lookups follow the current language code and fall back
 * to German. The table is filled once, when the instance is made, and is only read afterwards. The
 * German and English blocks set the same seven keys.
 */
package net.belteria.cibo.customizers.nt2

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.util.ErrorLocation
import net.belteria.cibo.util.I18nDefaultImpl
import net.belteria.cibo.util.I18nSource
import net.belteria.common.locale.currentLanguageCode

class NT2I18nSource : I18nSource {
    /**
     * Starts from the default table, not from another customizer's table, so only the defaults
     * plus the entries below apply. German is always assigned here, which keeps the !! in get from
     * failing.
     */
    private val translations = I18nDefaultImpl().translations.toMutableMap().apply {
        // German translations
        this["de"] = getOrElse("de") { emptyMap() }.toMutableMap().apply {
            // The plain InvalidTrafficNetwork key and its CheckIn and CheckOut variants are three
            // separate keys, so each location has its own text.
            putAll(
                mapOf(
                    I18nSource.Keys.error(ErrorCode.DetectedMockLocation) to "Es wird versucht, die GPS Position mittels Drittsoftware zu manipulieren. Dies ist aufgrund der Nutzungsbedingungen nicht gestattet.\n\nBitte wenden Sie sich bei Problemen an den Support. Telefon: 0800 00000000 E-Mail: help@transit-desk.example",
                    I18nSource.Keys.error(ErrorCode.InvalidTrafficNetwork) to "Die ausgewählte Haltestelle liegt außerhalb des VRR-Tarifgebietes.",
                    I18nSource.Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to "Die ausgewählte Haltestelle liegt außerhalb des VRR-Tarifgebietes. Ein Check-in Prozess ist daher nicht möglich.",
                    I18nSource.Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckOut) to "Die ausgewählte Haltestelle liegt außerhalb des VRR-Tarifgebietes. Ein Check-out Prozess ist daher nicht möglich.",
                    I18nSource.Keys.error(ErrorCode.UnknownError) to "Ihre Anfrage kann gerade nicht verarbeitet werden. Bitte versuchen Sie es zu einem späteren Zeitpunkt noch einmal oder wenden Sie sich an unseren Support unter Tel. 0800 00000000 oder E-Mail: help@transit-desk.example.",
                    I18nSource.Keys.error(ErrorCode.UserBlocked) to "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter Tel. 0800 00000000 oder E-Mail: help@transit-desk.example.",
                    I18nSource.Keys.notification(NotificationCode.LeftValidTrafficNetwork) to "Sie haben das Tarifgebiet des VRR verlassen. Sie haben kein gültiges Ticket mehr für diese Fahrt.",
                ),
            )
        }
        // English translations
        this["en"] = getOrElse("en") { emptyMap() }.toMutableMap().apply {
            // If a key were added to the German block only, English users would get the default
            // table's English text if it has one, and otherwise the German text through the
            // fallback in get. When German lacks the key too, get returns null.
            putAll(
                mapOf(
                    I18nSource.Keys.error(ErrorCode.DetectedMockLocation) to "An attempt is being made to manipulate the GPS location using third-party software. This is not allowed due to the terms of use.\n\nPlease contact support in case of problems. Phone: 0800 00000000 Email: help@transit-desk.example",
                    I18nSource.Keys.error(ErrorCode.InvalidTrafficNetwork) to "The selected stop is outside the VRR tariff area.",
                    I18nSource.Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to "The selected stop is outside the VRR tariff area. Therefore, a check-in process is not possible.",
                    I18nSource.Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckOut) to "The selected stop is outside the VRR fare area. Therefore, a check-out process is not possible.",
                    I18nSource.Keys.error(ErrorCode.UnknownError) to "Your request cannot be processed right now. Please try again at a later time or contact our support at phone 0800 00000000 or email: help@transit-desk.example.",
                    I18nSource.Keys.error(ErrorCode.UserBlocked) to "You are blocked in TicketShop. Please contact support at tel. 0800 00000000 or email: help@transit-desk.example.",
                    I18nSource.Keys.notification(NotificationCode.LeftValidTrafficNetwork) to "You have left the VRR fare area. You no longer have a valid ticket for this trip.",
                ),
            )
        }
    }

    // Falls back to the German text when the current language has no entry
    override fun get(key: String): String? =
        translations[currentLanguageCode()]?.get(key) ?: translations["de"]!![key]
}
