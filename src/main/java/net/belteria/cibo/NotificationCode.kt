/*
 * Maps each notification kind to the integer kept in Notification.code, and fromCode maps it back.
 */
package net.belteria.cibo

enum class NotificationCode(val code: Int) {
    MaxTravelTimeExceeded(1),
    MaxTravelTimeExceededWarning(2),
    MaxTravelTimeExceededLastWarning(3),
    LeftValidTrafficNetwork(4),
    MissingLocationPermission(5),
    DetectedMockLocation(6),
    MaxStopStayDurationExceeded(7),
    MaxStopStayDurationExceededWarning(8),
    MaxStopStayDurationExceededLastWarning(9),
    RemindToCheckOut(10),
    ExitVehicleNoTransitStationBeOut(11),
    ExitVehicleNoTransitStationSuggestion(12),
    StoppedUsingPublicTransportBeOut(13),
    StoppedUsingPublicTransportWarning(14),
    StoppedUsingPublicTransportSuggestion(15),
    CheckOutStarted(16);

    companion object {
        /**
         * Searches all 16 entries in order. An unknown code such as 0 or 17 yields null rather
         * than an exception.
         */
        fun fromCode(code: Int): NotificationCode? {
            return values().find { it.code == code }
        }
    }
}
