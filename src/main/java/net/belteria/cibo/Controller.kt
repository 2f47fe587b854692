package net.belteria.cibo

import kotlinx.serialization.json.Json

import net.belteria.common.util.jsonNonstrict

/**
 * Implemented by ControllerImpl and wrapped by Proxy; ControllerFactory.create returns either one
 * depending on a stored preference.
 */
interface Controller {
    // Get the currently loaded current Ticket. (only set if account is logged in.)
    val currentTicket: Ticket?

    // Get the currently loaded CheckInData that allows to identify currently ongoing trip.
    val currentCheckInData: CheckInData?

    // Current accessToken.
    val accessToken: String?

    /**
     * Set an access token for a user. Make sure to call {@link deleteAccessToken} upon logout.
     * After this method is called the Controller will automatically call the {@link Controller.Delegate} methods.
     *
     * @param accessToken The access token
     * @param expiresIn When this token expires so it can be refreshed BEFORE that date.
     * @return The error for login.
     */
    fun setAccessToken(accessToken: String, expiresIn: Long): Error?

    // Delete all known user data.
    fun deleteAccessToken()

    // Check in with the given data.
    fun checkIn(withData: CheckInData)

    // Cancel the current check in.
    fun cancelCheckIn(callback: (Error?) -> Unit)

    // Check out.
    fun checkOut()

    // Check out at the given stop.
    fun checkOut(stop: Stop)

    // Get a list of stops nearby.
    fun getNearbyStops(callback: (List<Stop>, Error?) -> Unit)

    // Get the time difference to the server.
    fun getServerTimeDifference(callback: (Int) -> Unit)

    // Handle an action the user triggered on a notification.
    fun handleNotificationAction(notificationCode: Int, actionCode: Int)

    // Get a list of available order windows.
    fun getOrderWindows(callback: (List<OrderWindow>?, Error?) -> Unit)

    /**
     * Returns a list of the best prices for the given itinerary
     *
     * @param from The stop id where the tickets origins.
     * @param to The stop id where the tickets destination.
     * @param callback Results of best ticket request.
     */
    fun getBestPrice(from: String, to: String, callback: (List<BestPriceResult>?, Error?) -> Unit)

    // Get the user's tickets.
    fun getMyTickets(from: String, to: String, index: Int, maxNumber: Int, callback: (List<MyTicket>?, Error?) -> Unit)

    /**
     * Give the current order window to retrieve orders.
     * @param orderWindowId The order window of your current order.
     * @param callback The callback that gets called if there is data or error.
     * @return Unit.
     */
    fun getMyTickets(orderWindowId: Long, callback: (List<MyTicket>?, Long, Error?) -> Unit)

    /**
     * Retrieve details of a specific ticket.
     * @param ticketId The ticket id to get more details for.
     * @param callback The callback that gets called if there is data or error.
     */
    fun getTicketDetails(ticketId: Long, callback: (ticket: MyTicket?, error: Error?) -> Unit)

    /**
     * Retrieve details of a specific CiBo Ticket.
     * @param ticketOrderID The order number (id) of the CiBo Ticket.
     * @param callback The callback that gets called if there is data or error.
     */
    fun getCiBoTicketDetails(ticketOrderID: Long, callback: (ticket: CiBoTicketDetails?, error: Error?) -> Unit)

    /**
     * Returns whether the user is checked in or not.
     * @return Boolean of being checked in state.
     */
    val isCheckedIn: Boolean

    /** Resumes the current trip that is loaded from the persistent storage. Call this to continue tracking if you previously proactive checked out.
     *  Return value indicates if there was a trip that could be resumed.
     */
    fun resumeCurrentTrip(): Boolean

    /**
     * Delegates receive the login, check-in, check-out and notification callbacks below; several
     * may be registered at once.
     */
    fun addDelegate(delegate: Delegate)

    /**
     * Stops callbacks to a delegate previously passed to addDelegate.
     */
    fun removeDelegate(delegate: Delegate)

    /**
     * Retrieves the path to the log file.
     */
    @Deprecated(
        message = "This information has been deprecated in favor of `ControllerFactory.getLogFilePaths()` which provides all available logfiles.", replaceWith = ReplaceWith(
            "ControllerFactory.getLogFilePaths"
        )
    )
    /**
     * Kept for existing callers; it returns only one path, whereas
     * ControllerFactory.getLogFilePaths lists all log files.
     */
    val logFilePath: String

    /**
     * Success and failure are reported through separate methods, so a caller handling only the
     * success callbacks will miss errors.
     */
    interface Delegate {
        // Check in was successful.
        /**
         * Check in was made successfully.
         *
         * @param forRequest Information about the checkIn that were provided before this operation.
         * @param ticket The ticket of the check in.
         * @return Unit.
         */
        fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket)

        // Check out was successful.
        /**
         * Check out was made successfully.
         *
         * @param data Data of the check out action
         * @param checkInData Information about the tracked tickets.
         * @return Unit.
         */
        fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData)

        // log in was successful since token set via setAccessToken.
        /**
         * log in was successful since token was set via setAccessToken.
         *
         * @return Unit.
         */
        fun onDidLogin()
        // log out was successful since token cleared via deleteAccessToken
        /**
         * log out was successful since token cleared via deleteAccessToken
         * @return Unit.
         */
        fun onDidLogout()

        // This will give you an error message that can be shown to your users.
        /**
         * This will tell you what went wrong with the login.
         *
         * @param error The error.
         * @return Unit.
         */
        fun onLoginFailed(error: Error)

        // This will give you an error message that can be shown to your users.
        /**
         * This will tell you what went wrong with the check in.
         *
         * @param error The error.
         * @return Unit.
         */
        fun onCheckInFailed(error: Error)

        // This will give you an error message that can be shown to your users.
        /**
         * This will tell you what went wrong with the check out.
         *
         * @param error The error.
         * @return Unit.
         */
        fun onCheckOutFailed(error: Error)

        // Sometimes Android wants you to display a notification to the user.
        fun onDisplayNotification(notification: Notification)
    }
}

/**
 * Shared non-strict Json instance for encoding and decoding in this package.
 */
internal val json: Json = jsonNonstrict
