package net.belteria.cibo

/**
 * The codes of [Error]. A server answer's MessageID is matched against [code] (CiCoRequest), and
 * the enum name keys the texts of an [net.belteria.cibo.util.I18nSource] ("Error_<name>"). The
 * server sends -1064 for a stop outside the valid traffic network.
 */
enum class ErrorCode(val code: Int) {
    /**
     * Codes must stay unique, since a server MessageID is matched on them. Renaming an entry
     * changes its "Error_<name>" text key.
     */
    UnknownError(1),
    InternalError(2),
    /**
     * This is the server's own number, so it keeps this value outside the local 1..26 run.
     */
    InvalidTrafficNetwork(-1064),
    MissingLocationPermission(3),
    LocationServicesDisabled(4),
    ReducedAccuracyLocations(5),
    NoInternetConnection(6),
    RequestTimeOut(7),
    RequestFailed(8),
    InvalidResponse(9),
    Unauthorized(10),
    UserBlocked(11),
    NoStopsNearby(12),
    NoActiveCheckIn(13),
    ActiveCheckIn(14),
    ActiveCheckInWithoutConfirmation(15),
    DetectedMockLocation(16),
    UserNotLoggedIn(17),
    AccessTokenExpired(18),
    StopNotMatchingCoordinate(19),
    NonMatchingProfileIdForActiveCheckIn(20),
    CheckOutUnsuccessful(21),
    UserDataOrganizationNameNotAvailable(22),
    RegistrationIncomplete(23),
    NoOrderWindowAvailable(24),
    NoPaymentProviderAvailable(25),
    NoPaymentProviderAvailableForUser(26),
}
