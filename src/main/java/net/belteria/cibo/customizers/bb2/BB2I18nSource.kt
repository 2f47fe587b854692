/*
 * Builds the German and English error texts for this customization by copying the default
 * translation table and overriding selected error entries, then answers lookups from the result.
 * The table is built once per instance, in the initializer of translations, and get only reads it.
 * A lookup tries the map for the current language code and falls back to the German map, so German
 * serves as the base language. The table is internal so that other sources in this package can
 * start from it and replace a few more entries.
 */
package net.belteria.cibo.customizers.bb2

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.util.ErrorLocation
import net.belteria.cibo.util.I18nDefaultImpl
import net.belteria.cibo.util.I18nSource
import net.belteria.cibo.util.I18nSource.Keys
import net.belteria.common.locale.currentLanguageCode

class BB2I18nSource: I18nSource {
    /**
     * This maps a language code to a key-to-text map. The outer map is copied before any change.
     * Each language map that gets overrides is copied again with toMutableMap and stored back
     * under its code, so the default table's maps are never written. Languages other than de and
     * en keep their default maps as they are.
     */
    internal val translations = I18nDefaultImpl().translations.toMutableMap()
        .also { orig ->
            val de = (orig["de"] ?: emptyMap()).toMutableMap()
            // putAll replaces any default text under the same key and adds keys the default lacks.
            // The key without an ErrorLocation and the CheckIn and CheckOut keys are written as
            // separate entries, so each variant to be overridden needs its own line. NoStopsNearby
            // is given only with a location, so its plain key keeps whatever the default German
            // map holds, or nothing.
            mapOf(
                Keys.error(ErrorCode.ActiveCheckIn) to "Stopp! Wir haben schon eine gültige Fahrerlaubnis von Ihnen – möglicherweise auf einem anderen Gerät!? Bitte checken Sie dort erst aus, damit Sie hier wieder einchecken können.",
                Keys.error(ErrorCode.DetectedMockLocation) to "Achtung! Es wird versucht, die GPS-Position Ihres Smartphones mittels Drittsoftware zu manipulieren. Das ist - gemäß unserer Nutzungsbedingungen - nicht erlaubt!",
                Keys.error(ErrorCode.InvalidTrafficNetwork) to "Uups! Die ausgewählte Haltestelle liegt leider außerhalb des Big Bird-Tarifgebietes.",
                Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to "Uups! Die ausgewählte Haltestelle liegt leider außerhalb des Big Bird-Tarifgebietes. Ein Check-in ist damit nicht möglich.",
                Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckOut) to "Uups! Die ausgewählte Haltestelle liegt leider außerhalb des Big Bird-Tarifgebietes. Ein Check-out ist damit nicht möglich.",
                Keys.error(ErrorCode.LocationServicesDisabled) to "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Big Bird nutzen zu können.",
                Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckIn) to "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Big Bird nutzen zu können.",
                Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckOut) to "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Big Bird nutzen zu können.",
                Keys.error(ErrorCode.MissingLocationPermission) to "Uups! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Big Bird nutzen zu können.",
                Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckIn) to "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um einchecken zu können.",
                Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckOut) to "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um auschecken zu können.",
                Keys.error(ErrorCode.NoActiveCheckIn) to "Achtung! Diese Fahrt wurde bereits beendet. Wenn Sie Ihre Fahrt fortsetzen möchten, checken Sie bitte erneut ein. Ihre Fahrten werden in der Bestpreisabrechnung zusammengefasst, wenn möglich.",
                Keys.error(ErrorCode.NoInternetConnection) to "Uups! Es konnte leider keine Verbindung zum Internet hergestellt werden. Bitte prüfen Sie Ihre Datenverbindung.",
                Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckIn) to "Uups! Es konnte leider keine Verbindung zum Internet hergestellt werden. Ein Check-in ist daher nicht möglich. Bitte prüfen Sie Ihre Datenverbindung.",
                Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckOut) to "Uups! Es konnte leider keine Verbindung zum Internet hergestellt werden. Ein Check-out ist daher nicht möglich. Bitte prüfen Sie Ihre Datenverbindung.",
                Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckIn) to "Hoppla! Check-in ist nicht möglich, da keine Haltestelle in Ihrer Nähe ist. Gehen Sie bitte zur Haltestelle, an der Sie Ihre Fahrt beginnen möchten.",
                Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckOut) to "Hoppla! Es befindet sich keine Haltestelle in Ihrer Nähe. Um auschecken zu können, wählen Sie die nächstgelegene Haltestelle aus.",
                Keys.error(ErrorCode.RegistrationIncomplete) to "Stopp! Die Registrierung ist noch nicht abgeschlossen. Bitte hinterlegen Sie ein Abrechnungskonto.",
                Keys.error(ErrorCode.UnknownError) to "Hoppla! Hier ist leider ein Fehler aufgetreten. Bitte versuchen Sie es erneut. Sollte das Problem dauerhaft bestehen kontaktieren Sie den Support unter support@help-desk.example oder 0800 123 123 0.",
                Keys.error(ErrorCode.UserBlocked) to "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter 0800 123 123 0 oder support@help-desk.example."
            ).also(de::putAll)
            // Storing the copy back is what makes the overrides visible to get. It also guarantees
            // a "de" entry even when the defaults had none, and the !! in get relies on that.
            orig["de"] = de

            // These are the same steps as for German. A missing "en" map in the defaults yields a
            // map holding only the entries below.
            val en = (orig["en"] ?: emptyMap()).toMutableMap()
            // These are the English counterparts of the German entries above, under the same keys.
            // A key overridden in one language is therefore overridden in the other too.
            mapOf(
                Keys.error(ErrorCode.ActiveCheckIn) to "Stop! We already have a valid ticket from you - possibly on another device!? Please check out there first so you can check back in here.",
                Keys.error(ErrorCode.DetectedMockLocation) to "Attention! An attempt is being made to manipulate the GPS location of your smartphone using third-party software. This is - according to our terms of use - not allowed!",
                Keys.error(ErrorCode.InvalidTrafficNetwork) to "Oops! Sorry, the selected stop is outside the Big Bird fare area.",
                Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to "Oops! Sorry, the selected stop is outside the Big Bird fare area. Check-in is thus not possible.",
                Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckOut) to "Oops! Sorry, the selected stop is outside the Big Bird fare area. Check-out is thus not possible.",
                Keys.error(ErrorCode.LocationServicesDisabled) to "Stop! Please enable your smartphone's location feature to use Big Bird.",
                Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckIn) to "Stop! Please enable the location feature on your smartphone to use Big Bird.",
                Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckOut) to "Stop! Please enable the location feature on your smartphone to use Big Bird.",
                Keys.error(ErrorCode.MissingLocationPermission) to "Oops! Please enable your smartphone's location feature to use Big Bird.",
                Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckIn) to "Stop! Please enable the location feature on your smartphone to be able to check in.",
                Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckOut) to "Stop! Please enable the location feature on your smartphone to be able to check out.",
                Keys.error(ErrorCode.NoActiveCheckIn) to "Attention! This ride has already ended. If you want to continue your ride, please check in again. Your rides will be combined in the best price check-in, if possible.",
                Keys.error(ErrorCode.NoInternetConnection) to "Oops! Sorry, no connection to the Internet could be established. Please check your data connection.",
                Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckIn) to "Oops! Sorry, no connection to the Internet could be established. Therefore, check-in is not possible. Please check your data connection.",
                Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckOut) to "Oops! Sorry, no connection to the Internet could be established. Therefore, check-out is not possible. Please check your data connection.",
                Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckIn) to "Oops! Check-in is not possible because there is no stop near you. Please go to the stop where you want to start your journey.",
                Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckOut) to "Oops! There is no stop near you. To check out, select the nearest stop.",
                Keys.error(ErrorCode.RegistrationIncomplete) to "Stop! Registration is not yet complete. Please deposit a billing account.",
                Keys.error(ErrorCode.UnknownError) to "Oops! Sorry, an error has occurred here. Please try again. If the problem persists, contact support at support@help-desk.example or 0800 123 123 0.",
                Keys.error(ErrorCode.UserBlocked) to "You are blocked in TicketShop. Please contact support at 0800 123 123 0 or support@help-desk.example."
            ).also(en::putAll)
            // From here on the English map exists, so for the code "en" every key set in this
            // block is found without the German fallback.
            orig["en"] = en
        }


    /**
     * Returns the text for key in the current language, else the German text, else null. For
     * example, with code "en" the NoInternetConnection key at CheckIn gives the English override.
     * With a code that has no map in the table, the same key gives the German text. A key missing
     * from both maps returns null.
     */
    override fun get(key: String): String? {
        // The language code is read on every call, not kept. The elvis operator falls back to
        // German both when the current language has no map and when its map lacks the key. The !!
        // cannot fail, because the initializer always stores a "de" map.
        return translations[currentLanguageCode()]?.get(key)
            ?: translations["de"]!!.get(key)
    }

}
