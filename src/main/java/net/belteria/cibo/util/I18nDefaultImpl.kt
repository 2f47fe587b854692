/*
 * Serves fixed German and English user-facing texts for error codes, notification codes and two
 * notification action labels, each looked up by a string key. A nested map picks the language
 * first and the text key second. get reads the current language code on every call, so a change of
 * language takes effect on the next lookup without rebuilding the table. A language other than
 * "de" or "en", or a key the chosen language lacks, falls through to the German map, and has is
 * defined only in terms of get. Returned texts may contain placeholder tokens that nothing here
 * replaces.
 */
package net.belteria.cibo.util

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode
import net.belteria.common.locale.currentLanguageCode

/**
 * Implements I18nSource with an in-memory table built once per instance, at construction. The
 * table is a read-only Map and the class keeps no other state, so the same key under the same
 * language code always gives the same answer. Lookups can only fall back to German, so a key
 * missing from the German map yields null in every language. Adding a text or a language therefore
 * means editing the map literal below, and the German entry set decides what can be found at all.
 */
class I18nDefaultImpl : I18nSource {

    /**
     * The outer key is a language code and the inner key is a text key. Error keys are built with
     * I18nSource.Keys.error; several codes have a plain entry plus variants for
     * ErrorLocation.CheckIn and ErrorLocation.CheckOut, while InvalidTrafficNetwork and
     * StopNotMatchingCoordinate are listed only with CheckIn. Notification keys come from
     * I18nSource.Keys.notification, and the two action labels use literal keys. Both languages
     * list exactly the same keys. Tokens such as %Stop%, %MaxDuration% and %CurrentDuration% are
     * stored verbatim. If two helper calls ever yield the same string, mapOf keeps the later pair
     * and silently drops the earlier one.
     */
    val translations: Map<String, Map<String, String>> = mapOf(
        "de" to mapOf(
            I18nSource.Keys.error(ErrorCode.ActiveCheckIn) to "Sie haben auf einem anderen Gerät eine gültige Fahrterlaubnis. Bitte checken Sie auf dem anderen Gerät zuerst aus um erneut hier einzuchecken",
            I18nSource.Keys.error(ErrorCode.DetectedMockLocation) to "Es wird versucht, die GPS Position mittels Drittsoftware zu manipulieren. Dies ist aufgrund der Nutzungsbedingungen nicht gestattet.",
            I18nSource.Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to "Die ausgewählte Haltestelle liegt außerhalb des Tarifgebietes. Ein Check-in Prozess ist daher nicht möglich.",
            I18nSource.Keys.error(ErrorCode.LocationServicesDisabled) to "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones.",
            I18nSource.Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckIn) to "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones, um einchecken zu können.",
            I18nSource.Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckOut) to "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones, um auschecken zu können.",
            I18nSource.Keys.error(ErrorCode.MissingLocationPermission) to "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung.",
            I18nSource.Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckIn) to "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung, um einchecken zu können.",
            I18nSource.Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckOut) to "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung, um auschecken zu können.",
            I18nSource.Keys.error(ErrorCode.NoActiveCheckIn) to "Sie haben diese Fahrt bereits beendet.",
            I18nSource.Keys.error(ErrorCode.NoInternetConnection) to "Es konnte keine Verbindung zum Internet hergestellt werden.",
            I18nSource.Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckIn) to "Es konnte keine Verbindung zum Internet hergestellt werden. Ein Check-in Prozess ist daher nicht möglich.",
            I18nSource.Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckOut) to "Es konnte keine Verbindung zum Internet hergestellt werden. Ein Check-out Prozess ist daher nicht möglich.",
            I18nSource.Keys.error(ErrorCode.NoOrderWindowAvailable) to "Für diesen Anfragezeitraum stehen keine Daten bereit.",
            I18nSource.Keys.error(ErrorCode.NoPaymentProviderAvailable) to "Kein Bezahlverfahren hinterlegt.",
            I18nSource.Keys.error(ErrorCode.NoPaymentProviderAvailableForUser) to "Kein Bezahlverfahren hinterlegt.",
            I18nSource.Keys.error(ErrorCode.NoStopsNearby) to "Sie befinden sich nicht in der Nähe einer Haltestelle.",
            I18nSource.Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckIn) to "Sie befinden sich nicht in der Nähe einer Haltestelle. Um einzuchecken begeben Sie sich bitte zur Starthaltestelle.",
            I18nSource.Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckOut) to "Sie befinden sich nicht in der Nähe einer Haltestelle. Um auszuchecken begeben Sie sich bitte zur Endhaltestelle.",
            I18nSource.Keys.error(ErrorCode.ReducedAccuracyLocations) to "Bitte gewähren Sie den Zugriff auf Ihren genauen Standort.",
            I18nSource.Keys.error(ErrorCode.RequestFailed) to "Ihre Anfrage ist fehlgeschlagen. Bitte versuchen Sie es erneut.",
            I18nSource.Keys.error(ErrorCode.RequestTimeOut) to "Zeitüberschreitung der Anforderung. Bitte versuchen Sie es erneut.",
            I18nSource.Keys.error(ErrorCode.StopNotMatchingCoordinate, ErrorLocation.CheckIn) to "Die Koordinaten der übergebenen Haltestelle sind nicht korrekt.",
            I18nSource.Keys.error(ErrorCode.UnknownError) to "Bei der Bearbeitung Ihrer Anfrage ist ein Fehler aufgetreten. Bitte versuchen sie es zu einem späteren Zeitpunkt noch einmal.",
            I18nSource.Keys.error(ErrorCode.UserBlocked) to "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support.",
            I18nSource.Keys.error(ErrorCode.UserDataOrganizationNameNotAvailable) to "Ihre Nutzerdaten können nicht vollständig geladen wurden. Bitte melden Sie sich in der App ab und erneut an. Hinweis: Sie benötigen dafür Ihr aktuelles Passwort.",
            I18nSource.Keys.error(ErrorCode.UserDataOrganizationNameNotAvailable, ErrorLocation.CheckIn) to "Sie können sich nicht einchecken, weil Ihre Nutzerdaten nicht vollständig geladen wurden. Bitte melden Sie sich in der App ab und erneut an. Hinweis: Sie benötigen dafür Ihr aktuelles Passwort.",
            I18nSource.Keys.error(ErrorCode.UserNotLoggedIn) to "Bitte melden Sie sich an.",
            I18nSource.Keys.error(ErrorCode.UserNotLoggedIn, ErrorLocation.CheckIn) to "Bitte melden Sie sich an um einzuchecken.",

            I18nSource.Keys.notification(NotificationCode.CheckOutStarted) to "Sie werden jetzt an der Haltestelle %Stop% ausgecheckt.",
            I18nSource.Keys.notification(NotificationCode.DetectedMockLocation) to "Es wurde versucht, die GPS Position mittels Drittsoftware zu manipulieren. Dies ist aufgrund der Nutzungsbedingungen nicht gestattet. Sie werden daher ausgecheckt. Ihre Ticketinformationen und Preise können Sie sich über \"Meine Fahrten\" ansehen.",
            I18nSource.Keys.notification(NotificationCode.ExitVehicleNoTransitStationBeOut) to "Sie haben Ihr Ziel erreicht, Sie wurden ausgecheckt.",
            I18nSource.Keys.notification(NotificationCode.ExitVehicleNoTransitStationSuggestion) to "Sind Sie aus dem Fahrzeug ausgestiegen? Denken Sie daran sich am Ende der Fahrt auszuchecken.",
            I18nSource.Keys.notification(NotificationCode.LeftValidTrafficNetwork) to "Sie haben das Tarifgebiet verlassen. Sie haben kein gültiges Ticket mehr für diese Fahrt.",
            I18nSource.Keys.notification(NotificationCode.MaxStopStayDurationExceeded) to "Sie haben die maximale Wartezeit von %MaxDuration% Minuten überschritten. Sie werden jetzt ausgecheckt. Falls Sie Ihre Fahrt fortsetzen wollen, müssen Sie sich erneut einchecken.",
            I18nSource.Keys.notification(NotificationCode.MaxStopStayDurationExceededLastWarning) to "Sie haben seit %CurrentDuration% Minuten den Standort nicht verlassen. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets und Sie werden automatisch ausgecheckt. Danach müssen Sie sich erneut einchecken!",
            I18nSource.Keys.notification(NotificationCode.MaxStopStayDurationExceededWarning) to "Sie haben seit %CurrentDuration% Minuten den Standort nicht verlassen. Wollen Sie die Fahrt fortsetzen?",
            I18nSource.Keys.notification(NotificationCode.MaxTravelTimeExceeded) to "Sie haben die maximale Fahrzeit von %MaxDuration% Minuten überschritten. Sie werden jetzt ausgecheckt. Falls Sie Ihre Fahrt fortsetzen wollen, müssen Sie sich erneut einchecken.",
            I18nSource.Keys.notification(NotificationCode.MaxTravelTimeExceededLastWarning) to "Sie sind seit %CurrentDuration% Minuten mit Bussen und Bahnen unterwegs. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets und Sie werden automatisch ausgecheckt. Danach müssen Sie sich erneut einchecken!",
            I18nSource.Keys.notification(NotificationCode.MaxTravelTimeExceededWarning) to "Sie sind seit %CurrentDuration% Minuten mit Bussen und Bahnen unterwegs. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets.",
            I18nSource.Keys.notification(NotificationCode.MissingLocationPermission) to "Fehlende Zugriffsberechtigung auf die Ortungsdienste. Sie werden jetzt ausgecheckt.",
            I18nSource.Keys.notification(NotificationCode.RemindToCheckOut) to "Sind Sie noch mit Bus und Bahn unterwegs? Wollen Sie die Fahrt fortsetzen?",
            I18nSource.Keys.notification(NotificationCode.StoppedUsingPublicTransportBeOut) to "Sie werden jetzt an der Haltestelle %Stop% ausgecheckt.",
            I18nSource.Keys.notification(NotificationCode.StoppedUsingPublicTransportSuggestion) to "Sind Sie aus dem Fahrzeug ausgestiegen? Denken Sie daran sich am Ende der Fahrt auszuchecken.",
            I18nSource.Keys.notification(NotificationCode.StoppedUsingPublicTransportWarning) to "Offensichtlich sind Sie nicht mehr mit Bus und Bahn unterwegs. Sie werden in 2 Minuten an der Haltestelle %Stop% ausgecheckt.",

            "Notification.Action.Continue" to "Weiterfahren",
            "Notification.Action.CheckOut" to "Auschecken",
        ),
        "en" to mapOf(
            I18nSource.Keys.error(ErrorCode.ActiveCheckIn) to "You have a valid driving permit on another device. Please check out on the other device first to check in here again.",
            I18nSource.Keys.error(ErrorCode.DetectedMockLocation) to "An attempt is being made to manipulate the GPS location using third party software. This is not allowed due to the terms of use.",
            I18nSource.Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to "The selected stop is outside the fare area. Therefore, a check-in process is not possible.",
            I18nSource.Keys.error(ErrorCode.LocationServicesDisabled) to "Your location could not be determined, please enable the location feature of your smartphone.",
            I18nSource.Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckIn) to "Your position could not be determined, please enable the location feature of your smartphone to check in.",
            I18nSource.Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckOut) to "Your position could not be determined, please enable your smartphone's location feature to be able to check out.",
            I18nSource.Keys.error(ErrorCode.MissingLocationPermission) to "Your location could not be determined, please grant location permission.",
            I18nSource.Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckIn) to "Your location could not be determined, please grant location permission to check in.",
            I18nSource.Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckOut) to "Your location could not be determined, please grant the location permission to be able to check out.",
            I18nSource.Keys.error(ErrorCode.NoActiveCheckIn) to "You have already completed this trip.",
            I18nSource.Keys.error(ErrorCode.NoInternetConnection) to "Could not connect to the Internet.",
            I18nSource.Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckIn) to "No connection to the Internet could be established. Therefore, a check-in process is not possible.",
            I18nSource.Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckOut) to "No connection to the Internet could be established. Therefore, a check-out process is not possible.",
            I18nSource.Keys.error(ErrorCode.NoOrderWindowAvailable) to "No data available for this request period.",
            I18nSource.Keys.error(ErrorCode.NoPaymentProviderAvailable) to "No payment method stored.",
            I18nSource.Keys.error(ErrorCode.NoPaymentProviderAvailableForUser) to "No payment method stored.",
            I18nSource.Keys.error(ErrorCode.NoStopsNearby) to "You are not near a stop.",
            I18nSource.Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckIn) to "You are not near a stop. To check in, please proceed to the starting stop.",
            I18nSource.Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckOut) to "You are not near a stop. To check out, please proceed to the final stop.",
            I18nSource.Keys.error(ErrorCode.ReducedAccuracyLocations) to "Please grant access to your exact location.",
            I18nSource.Keys.error(ErrorCode.RequestFailed) to "Your request has failed. Please try again.",
            I18nSource.Keys.error(ErrorCode.RequestTimeOut) to "Request timed out. Please try again.",
            I18nSource.Keys.error(ErrorCode.StopNotMatchingCoordinate, ErrorLocation.CheckIn) to "The coordinates of the specified stop are not correct.",
            I18nSource.Keys.error(ErrorCode.UnknownError) to "An error occurred while processing your request. Please try again at a later time.",
            I18nSource.Keys.error(ErrorCode.UserBlocked) to "You are blocked in the TicketShop. Please contact the support.",
            I18nSource.Keys.error(ErrorCode.UserDataOrganizationNameNotAvailable) to "Your user data cannot be fully loaded. Please log out of the app and log in again. Note: You will need your current password to do this.",
            I18nSource.Keys.error(ErrorCode.UserDataOrganizationNameNotAvailable, ErrorLocation.CheckIn) to "You cannot check in because your user data was not fully loaded. Please log out of the app and log in again. Note: You will need your current password to do this.",
            I18nSource.Keys.error(ErrorCode.UserNotLoggedIn) to "Please log in.",
            I18nSource.Keys.error(ErrorCode.UserNotLoggedIn, ErrorLocation.CheckIn) to "Please log in to check in.",

            I18nSource.Keys.notification(NotificationCode.CheckOutStarted) to "You are now checked out at the %Stop% stop.",
            I18nSource.Keys.notification(NotificationCode.DetectedMockLocation) to "An attempt was made to manipulate the GPS location using third party software. This is not allowed due to the terms of use. You will therefore be checked out. You can view your ticket information and prices via \"My Rides\".",
            I18nSource.Keys.notification(NotificationCode.ExitVehicleNoTransitStationBeOut) to "You have reached your destination, you have been checked out.",
            I18nSource.Keys.notification(NotificationCode.ExitVehicleNoTransitStationSuggestion) to "Did you exit the vehicle? Remember to check out at the end of the ride.",
            I18nSource.Keys.notification(NotificationCode.LeftValidTrafficNetwork) to "You have left the fare area. You no longer have a valid ticket for this trip.",
            I18nSource.Keys.notification(NotificationCode.MaxStopStayDurationExceeded) to "You have exceeded the maximum wait time of %MaxDuration% minutes. You will now be checked out. If you wish to continue your journey, you will need to check in again.",
            I18nSource.Keys.notification(NotificationCode.MaxStopStayDurationExceededLastWarning) to "You have not left the location for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket will expire and you will be automatically checked out. After that you will have to check in again!",
            I18nSource.Keys.notification(NotificationCode.MaxStopStayDurationExceededWarning) to "You have not left the location for %CurrentDuration% minutes. Do you want to continue the trip?",
            I18nSource.Keys.notification(NotificationCode.MaxTravelTimeExceeded) to "You have exceeded the maximum travel time of %MaxDuration% minutes. You are now checked out. If you want to continue your ride, you will need to check in again.",
            I18nSource.Keys.notification(NotificationCode.MaxTravelTimeExceededLastWarning) to "You have been traveling by buses and trains for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket expires and you are automatically checked out. After that you will have to check in again!",
            I18nSource.Keys.notification(NotificationCode.MaxTravelTimeExceededWarning) to "You have been traveling on buses and trains for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket will expire.",
            I18nSource.Keys.notification(NotificationCode.MissingLocationPermission) to "Missing permission to access location services. You are now checked out.",
            I18nSource.Keys.notification(NotificationCode.RemindToCheckOut) to "Are you still traveling by bus or train? Do you want to continue your journey?",
            I18nSource.Keys.notification(NotificationCode.StoppedUsingPublicTransportBeOut) to "You will be checked out at %Stop% now.",
            I18nSource.Keys.notification(NotificationCode.StoppedUsingPublicTransportSuggestion) to "Did you get out of the vehicle? Remember to check out at the end of the ride.",
            I18nSource.Keys.notification(NotificationCode.StoppedUsingPublicTransportWarning) to "Obviously, you are no longer traveling by bus or train. You will be checked out at %Stop% in 2 minutes.",

            "Notification.Action.Continue" to "Continue riding.",
            "Notification.Action.CheckOut" to "Check out",
        ),
    )

    /**
     * Looks in the map for currentLanguageCode() first. A null there, whether from an unknown
     * language or from a key that language lacks, triggers a second lookup in the German map. With
     * the code "fr", translations["fr"] is null, so every key resolves to its German text. With
     * "en", every English key is found directly; because both maps share their keys, a key missing
     * from English is also missing from German, and the result is null. The !! never throws, since
     * the map literal always holds a "de" entry. Null is the only signal for an unknown key:
     * nothing is logged or thrown.
     */
    override fun get(key: String): String? {
        // Falls back to the German text when the current language has no entry
        return translations[currentLanguageCode()]?.get(key) ?: translations["de"]!![key]
    }

    /**
     * Returns true when get would find text for the key, either in the current language or in
     * German. It repeats the full lookup, so calling has and then get does the work twice and
     * reads the language code twice.
     */
    override fun has(key: String): Boolean {
        // Only null is tested, so an empty string stored as a text would still count as present.
        return get(key) != null
    }
}
