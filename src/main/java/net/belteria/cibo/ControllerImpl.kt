/*
 * Runs the trip lifecycle of check-in, tracking and check-out, and passes ticket and account
 * queries through to the backend. A check-in validates the access token, location permissions and
 * the chosen stop against nearby stops, sends the check-in and its confirmation, and stores the
 * trip in Storage. It then starts tracking, which creates the BundleBuilder, BundlePackager and
 * Supervisor in that order. While the trip runs, tracking events reach onUpdate, which feeds the
 * supervisor and sends tracking bundles when they are due. A check-out, whether the user asks for
 * it or the supervisor forces it, stops tracking, packages a final bundle and hands it to
 * CheckOutJob. The storage flags isCheckInRunning and isCheckOutRunning are set under a lock on
 * storage, and a stored currentTrip is what makes isCheckedIn true.
 */
package net.belteria.cibo

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.cibo.CheckInConfirmedRequest
import net.belteria.cibo.http.cibo.CheckInRequest
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.cibo.http.cibo.CommonOption
import net.belteria.cibo.http.cibo.OrderWindowRequest
import net.belteria.cibo.http.cibo.TrackingBundleRequest
import net.belteria.cibo.supervisor.Supervisor
import net.belteria.cibo.util.BundlePackager
import net.belteria.cibo.util.ErrorException
import net.belteria.cibo.util.ErrorLocation
import net.belteria.cibo.util.getNearbyStops
import net.belteria.cibo.util.i18n
import net.belteria.cibo.util.toStop
import net.belteria.common.http.jwt.JWT
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.Permissions
import net.belteria.common.util.requestBackgroundTask
import net.belteria.tracking.Bundle
import net.belteria.tracking.BundleBuilder
import net.belteria.tracking.Event

/**
 * Acts both as the public controller and as a listener of the tracking controller, but it is
 * registered as that listener only between startTracking and stopTracking. Outcomes are reported
 * to the delegate set or to per-call callbacks, never as return values of the asynchronous
 * operations.
 */
internal class ControllerImpl(
    internal val config: Configuration,
    delegate: Controller.Delegate?,
    context: Context,
    private val trackingController: net.belteria.tracking.Controller,
    override val logFilePath: String,
) : Controller,
    net.belteria.tracking.Controller.Listener {

    /**
     * Created by startTracking and cleared by stopTracking, so it is non-null only while a trip is
     * tracked; startSupervisor and checkOut() depend on its recorded events.
     */
    private var bundleBuilder: BundleBuilder? = null
    /**
     * Decides when a tracking bundle is due; it is paused around each send and resumed afterwards,
     * and it is null outside tracking.
     */
    private var bundlePackager: BundlePackager? = null
    /**
     * Receives every tracking event and is paused while a check-out or cancel is in progress;
     * internal so that jobs outside this class can reach it.
     */
    internal var supervisor: Supervisor? = null
    /**
     * mutableSetOf keeps insertion order, so delegates are notified in the order they were added,
     * and an equal delegate added twice is notified only once.
     */
    internal val delegates: MutableSet<Controller.Delegate> = mutableSetOf()

    private val authorizationManager = AuthorizationManagerImpl(config, context)
    /**
     * Holds the persisted currentTrip and the running flags, and also serves as the lock object
     * for the check-in and check-out guards.
     */
    internal val storage = Storage(config, context)
    /**
     * MainScope runs every launched coroutine on the main dispatcher under a SupervisorJob, so one
     * failed job does not cancel the others.
     */
    private val scope = MainScope()
    internal val logger: Logger

    init {
        logger = Logging.logger("CiBo")
        // Sets a process-wide translation source, so each new controller replaces it for all code
        // that reads i18n.
        i18n = config.i18nSource
        // The optional constructor delegate is just the first entry of the same set that
        // addDelegate fills.
        delegate?.let { delegates.add(it) }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Delegate
    //----------------------------------------------------------------------------------------------------------------------------------------

    override fun addDelegate(delegate: Controller.Delegate) {
        delegates.add(delegate)
    }

    override fun removeDelegate(delegate: Controller.Delegate) {
        delegates.remove(delegate)
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Track Controller
    //----------------------------------------------------------------------------------------------------------------------------------------

    override fun onUpdate(event: Event) {
        // The supervisor sees every event, even when no trip is stored, but bundles are sent and
        // the altitude provider is switched only while checked in.
        logger.trace { onUpdateMessage() }

        supervisor?.onUpdate(event)

        if (!isCheckedIn) {
            return
        }

        // bundleToSend yields a bundle and its last-sent info only when one is due; with
        // isCheckOut false it keeps the packager's normal schedule.
        bundlePackager?.bundleToSend(trackingController.context)?.let {
            sendTrackingBundleRequest(it, isCheckOut = false)
        }

        // Altitude info is switched on when a stop is found and off when it is lost, so it runs
        // only while the device is at a stop.
        if (event.action == Event.Action.StopFound) {
            trackingController.setProviderStatus(net.belteria.tracking.Controller.Provider.AltitudeInfo, true)
        } else if (event.action == Event.Action.StopLost) {
            trackingController.setProviderStatus(net.belteria.tracking.Controller.Provider.AltitudeInfo, false)
        }
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Check In
    //----------------------------------------------------------------------------------------------------------------------------------------

    @Throws(ErrorException::class)
    private fun checkAccessToken(): String {
        // Returns the raw token string and reports a missing token and an invalid token as two
        // different error codes.
        logger.trace(CheckAccessTokenLog)

        val accessToken = authorizationManager.accessToken()

        if (accessToken == null) {
            logger.error(UserNotLoggedInMessage)
            throw ErrorException(Error(ErrorCode.UserNotLoggedIn))
        }
        if (!authorizationManager.isAccessTokenValid()) {
            logger.error(AccessTokenExpiredMessage)
            throw ErrorException(Error(ErrorCode.AccessTokenExpired))
        }

        return accessToken.token
    }

    @Throws(ErrorException::class)
    private fun checkAccessTokenForCheckIn(): String {
        // Applies the general check first, so a missing token still yields UserNotLoggedIn, and
        // then a stricter validity test that reports AccessTokenExpired.
        logger.trace(CheckAccessTokenForCheckInLog)

        val accessToken = checkAccessToken()

        if (!authorizationManager.isAccessTokenValidForCheckIn()) {
            logger.error(AccessTokenExpiredForCheckInMessage)
            throw ErrorException(Error(ErrorCode.AccessTokenExpired))
        }

        return accessToken
    }

    /**
     * Result is reported only through delegates: onDidCheckIn on success, onCheckInFailed
     * otherwise. A second call made while one is running, or while checked in, is dropped with
     * only a log entry.
     */
    override fun checkIn(withData: CheckInData) {
        // The token check runs on the caller's thread, so a token failure reaches onCheckInFailed
        // before this method returns, and it does so without touching the running flag.
        logger.trace(CheckInWithDataLog)
        logger.debug(CheckInLog)

        val accessToken = try { checkAccessTokenForCheckIn() } catch (e: ErrorException) {
            delegates.forEach { it.onCheckInFailed(e.error) }
            return
        }

        // Test-and-set under the storage lock, so two concurrent calls cannot both pass;
        // isCheckedIn also reads storage inside the lock.
        synchronized(storage) {
            if (storage.isCheckInRunning || isCheckedIn) {
                logger.error(RunningCheckInDetectedMessage)
                return
            }
            storage.isCheckInRunning = true
        }

        // The background task is ended by the completion handler attached to the launched job,
        // whichever way the job ends.
        val bgContext = requestBackgroundTask("net.belteria.cibo.checkin")

        // Every early return below clears isCheckInRunning first, and the completion handler
        // clears it again when the job ends with an exception. Without that, every later check-in
        // would be dropped as a duplicate.
        scope.launch job@{
            val context = trackingController.context

            if (!Permissions.requestLocationPermission(context, Permissions.LocationPermission.WHEN_IN_USE)) {
                val error = checkInError(ErrorCode.MissingLocationPermission)
                callDelegates("CheckIn requires location authorization status 'When in use'.", CheckInFailureNotifier(error))
                storage.isCheckInRunning = false
                return@job
            }

            if (!Permissions.isLocationServiceEnabled(context)) {
                val error = checkInError(ErrorCode.LocationServicesDisabled)
                callDelegates("CheckIn requires location services enabled.", CheckInFailureNotifier(error))
                storage.isCheckInRunning = false
                return@job
            }

            if (Permissions.hasReducedAccuracyInformation(context)) {
                val error = checkInError(ErrorCode.ReducedAccuracyLocations)
                callDelegates("CheckIn requires precise locations.", CheckInFailureNotifier(error))
                storage.isCheckInRunning = false
                return@job
            }

            // The caller's stop must carry coordinates, because they are used to look up nearby
            // stops to match against.
            val coordinate = withData.stop.wgs84
            if (coordinate == null) {
                logger.error("CheckIn", CheckInCannotVerifyStopMessage(withData))
                val error = checkInError(ErrorCode.StopNotMatchingCoordinate)
                callDelegates(func = CheckInFailureNotifier(error))
                storage.isCheckInRunning = false
                return@job
            }

            // A nearby stop matches when its own id or its parent id equals the chosen global id,
            // so a platform of the chosen station counts; the first match in list order wins.
            val stopInfo = trackingController.getNearbyStops(coordinate).firstOrNull {
                it.id == withData.stop.globalId || it.parentId == withData.stop.globalId
            }

            if (stopInfo == null) {
                logger.error("CheckIn", CheckInStopNotFoundMessage(withData, coordinate))
                val error = checkInError(ErrorCode.StopNotMatchingCoordinate)
                callDelegates(func = CheckInFailureNotifier(error))
                storage.isCheckInRunning = false
                return@job
            }

            // The matched stop, not the caller's stop, is checked against the configured area of
            // validity.
            if (config.areaOfValidity.isNotAllowed(stopInfo)) {
                logger.error("CheckIn", StopOutsideValidityMessage(stopInfo))
                val error = checkInError(ErrorCode.InvalidTrafficNetwork)
                callDelegates(func = CheckInFailureNotifier(error))
                storage.isCheckInRunning = false
                return@job
            }

            val commonOptions = mutableListOf(
                CommonOption("stop_omc", stopInfo.omc.toString()),
                CommonOption("lib_version", "1.3.2"),
            )
            // The matched stop's nets travel as one JSON-encoded string option, added only when
            // nets are present.
            stopInfo.nets?.let {
                commonOptions.add(CommonOption("stop_nets", Json.encodeToString(ListSerializer(Event.StopInfo.Net.serializer()), it)))
            }
            // The payload replaces the caller's stop with the matched one, preferring the parent's
            // name and id. If neither the parent nor the stop has them, the !! throws inside the
            // coroutine and the completion handler resets the running flag.
            val payload = withData.copy(
                stop = Stop(
                    (stopInfo.parentName ?: stopInfo.name)!!,
                    (stopInfo.parentId ?: stopInfo.id)!!,
                    lat = stopInfo.coordinate?.lat,
                    lon = stopInfo.coordinate?.lon,
                )
            ).toCheckInPayload(commonOptions)
            // A null response means sendCheckInRequest has already notified the delegates, so only
            // the flag is reset here.
            val response = sendCheckInRequest(payload = payload, accessToken = accessToken)

            if (response == null) {
                storage.isCheckInRunning = false
                return@job
            }

            // A response from which no ticket can be built is reported as an internal error.
            val ticket = Ticket.fromCheckInResponse(response)
            if (ticket == null) {
                logger.error("CheckIn", CreateTicketFailureMessage(response))
                callDelegates(func = NotifyDelegateOfInternalError)
                storage.isCheckInRunning = false
                return@job
            }

            // Confirmation is sent with the new trip id; on failure the delegates were already
            // notified inside sendCheckInConfirmed.
            if (!sendCheckInConfirmed(tripId = ticket.tripId, accessToken = accessToken)) {
                storage.isCheckInRunning = false
                return@job
            }

            // The trip is stored only after confirmation, so isCheckedIn turns true at this point.
            // The current token is stored so that loginInternal can later compare profiles.
            storage.currentTrip = CurrentTrip(
                checkIn = payload,
                ticket = response,
                token = authorizationManager.accessToken()?.token
            )
            // Delegates receive the caller's original data, while storage keeps the payload built
            // from the matched stop.
            delegates.forEach { it.onDidCheckIn(withData, ticket) }

            // The running flag is cleared before tracking starts, so any exception thrown by
            // startTracking is left only to the completion handler.
            storage.isCheckInRunning = false
            startTracking(checkInStopInfo = stopInfo, ticket = ticket, action = Event.Action.Start)

        }.apply { invokeOnCompletion { if (it != null) storage.isCheckInRunning = false } }
            .invokeOnCompletion(EndCheckInBackgroundTask(bgContext))
    }

    /**
     * Errors are returned synchronously through the callback. Any token failure, expired or
     * missing, is reported as UserNotLoggedIn.
     */
    override fun cancelCheckIn(callback: (Error?) -> Unit) {
        logger.trace(CancelCheckInLog)

        val accessToken = try { checkAccessToken() } catch (e: ErrorException) {
            callback(Error(ErrorCode.UserNotLoggedIn))
            return
        }
        if (!isCheckedIn) {
            callback(Error(ErrorCode.NoActiveCheckIn))
            return
        }
        // The trip id comes from the stored check-in response; a stored trip without one is
        // treated as no active check-in.
        val tripId = storage.currentTrip?.ticket?.tripId
        if (tripId == null) {
            callback(Error(ErrorCode.NoActiveCheckIn))
            return
        }

        // The supervisor is paused before the asynchronous cancel, so it raises no notifications
        // while the cancel is in flight.
        supervisor?.pause()

        scope.launch {
            cancelCheckIn(tripId, this@ControllerImpl, accessToken, callback)
        }
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Check Out
    //----------------------------------------------------------------------------------------------------------------------------------------

    private fun checkOut(stop: Stop, checkOutPayload: CheckOutRequest.Payload): Job? {
        // Shared final stage of every check-out. It guards against duplicates, requires a stored
        // ticket and a usable token, stops tracking, takes a final bundle and launches
        // CheckOutJob. It returns the job, or null when check-out did not start.
        logger.trace(CheckOutLog)
        logger.debug(CheckOutSignature)

        // A second check-out while one runs is dropped with only a log entry and no delegate call.
        synchronized(storage) {
            if (storage.isCheckOutRunning) {
                logger.error(DuplicateCheckOutMessage)
                return null
            }
            storage.isCheckOutRunning = true
        }

        val checkIn = storage.currentTrip
        val ticket = checkIn?.ticket
        // Each failure after the flag has been set goes through checkOutResumeTracking, which
        // clears the flag and restarts the supervisor and packager.
        if (checkIn == null || ticket == null) {
            logger.error(CheckOutTicketNotFoundMessage)
            val error = Error(ErrorCode.InternalError, ErrorLocation.CheckOut)
            delegates.forEach { it.onCheckOutFailed(error) }
            checkOutResumeTracking()
            return null
        }

        val accessToken = try { checkAccessToken() } catch (e: ErrorException) {
            delegates.forEach { it.onCheckOutFailed(e.error) }
            checkOutResumeTracking()
            return null
        }

        val bgContext = requestBackgroundTask("net.belteria.cibo.checkout")

        // Tracking is stopped with an event built from the check-out stop before the final bundle
        // is taken from the packager.
        trackingController.stop(event = stop.toEvent("checkout"))

        // isCheckOut makes the packager return a final bundle even if it is not yet due.
        val infos = bundlePackager?.bundleToSend(trackingController.context, isCheckOut = true)

        // The supervisor is paused, not stopped, so CheckOutJob can still resume it through
        // checkOutResumeTracking.
        supervisor?.pause()

        // infos may be null when no packager exists; CheckOutJob receives it as it is.
        val job = scope.launch {
            CheckOutJob(infos, this@ControllerImpl, accessToken, checkOutPayload, checkIn).execute()
        }

        job.invokeOnCompletion(EndBackgroundTaskOnFinish(bgContext))

        return job
    }

    /**
     * Validates the check-out stop the same way check-in does and builds the request payload.
     * Unlike the later failures, a missing ticket here stops tracking altogether instead of
     * resuming it.
     */
    private fun checkOut(stop: Stop, checkOutType: CheckOutRequest.Payload.CheckOutType): Job? {
        logger.trace(CheckOutStopTypeSignature)

        val checkIn = storage.currentTrip
        val ticket = checkIn?.ticket
        if (checkIn == null || ticket == null) {
            logger.error("CheckOut", CurrentTicketNotFoundMessage)
            stopTracking()
            val error = Error(ErrorCode.InternalError, ErrorLocation.CheckOut)
            delegates.forEach { it.onCheckOutFailed(error) }
            storage.isCheckOutRunning = false
            return null
        }

        // Without coordinates the stop cannot be matched, and the error wraps an inner
        // InternalError that explains why.
        val geo = stop.wgs84
        if (geo == null) {
            val error = Error(ErrorCode.InternalError.code, "Stop is missing lat / lon values.")
            logger.error("CheckOut", CheckOutCannotVerifyStopMessage(stop))
            val resultError = Error(ErrorCode.StopNotMatchingCoordinate, ErrorLocation.CheckOut, error)
            delegates.forEach { it.onCheckOutFailed(resultError) }
            checkOutResumeTracking()
            return null
        }

        // Matching uses the same id-or-parent-id rule as check-in, with the first match winning.
        val stopInfo = trackingController.getNearbyStops(geo).firstOrNull {
            it.id == stop.globalId || it.parentId == stop.globalId
        }

        if (stopInfo == null) {
            logger.error("CheckOut", CheckOutStopNotFoundMessage(stop, geo))
            val error = Error(ErrorCode.StopNotMatchingCoordinate, ErrorLocation.CheckOut)
            delegates.forEach { it.onCheckOutFailed(error) }
            checkOutResumeTracking()
            return null
        }

        val commonOptions = mutableListOf(CommonOption("lib_version", "1.3.2"))
        commonOptions.add(CommonOption("stop_omc", stopInfo.omc.toString()))
        stopInfo.nets?.let {
            commonOptions.add(CommonOption("stop_nets", Json.encodeToString(ListSerializer(Event.StopInfo.Net.serializer()), it)))
        }

        // The payload uses the matched stop's parent name and id when present, its single
        // coordinate and the stored trip id. Each !! throws if the value is absent.
        return checkOut(
            stop = stop,
            checkOutPayload = CheckOutRequest.Payload(
                (stopInfo.parentName ?: stopInfo.name)!!,
                (stopInfo.parentId ?: stopInfo.id)!!,
                listOf(stopInfo.coordinate!!),
                ticket.tripId!!,
                checkOutType = checkOutType,
                journeyPlanner = CheckOutRequest.Payload.JourneyPlanner.JourneyPlannerResult,
                commonOptions = commonOptions
            )
        )
    }

    /**
     * Undoes the pause made for a check-out attempt and clears isCheckOutRunning; internal so that
     * check-out jobs can call it when they fail.
     */
    internal fun checkOutResumeTracking() {
        logger.trace(ResumeTrackingSignature)

        storage.isCheckOutRunning = false
        supervisor?.start()
        bundlePackager?.resume()
    }

    /**
     * Checks out at the stop of the most recent StopFound event, or at the check-in stop if none
     * exists. For events Start, StopFound(A), StopLost, StopFound(B), the stop is B.
     */
    override fun checkOut() {
        logger.trace(CheckOutCallLog)

        // Without a stored trip nothing happens apart from a log entry; no delegate is called.
        if (!isCheckedIn) {
            logger.error(UserNotCheckedInMessage)
            return
        }

        val checkInData = currentCheckInData
        if (checkInData == null) {
            logger.error(NoCheckInDataMessage)
            return
        }

        val lastStopFound = bundleBuilder?.events?.lastOrNull { it.action == Event.Action.StopFound }
        val checkOutStop = lastStopFound?.stopInfo?.firstOrNull()?.toStop() ?: checkInData.stop
        logger.info(CheckOutStopMessage(checkOutStop))

        checkOut(stop = checkOutStop, checkOutType = CheckOutRequest.Payload.CheckOutType.SelectedStopList)
    }

    /**
     * Uses the caller's stop with the SelectedStopList type, going through the same validation as
     * the parameterless form.
     */
    override fun checkOut(stop: Stop) {
        logger.trace(CheckOutStopSignature)

        checkOut(stop = stop, checkOutType = CheckOutRequest.Payload.CheckOutType.SelectedStopList)
    }

    /**
     * Depends only on whether a trip is stored: set after a confirmed check-in and cleared by
     * stopTracking.
     */
    override val isCheckedIn: Boolean get() {
        logger.trace(IsCheckedInName)

        return storage.currentTrip != null
    }


    /**
     * Restarts tracking for a trip that is still in storage while the tracking controller is not
     * running. It returns false when tracking already runs, when the token is not valid for
     * check-in, or when the stored data cannot be rebuilt.
     */
    override fun resumeCurrentTrip(): Boolean {
        logger.trace { resumeCurrentTripMessage() }

        if (trackingController.isRunning) {
            logger.error("resumeCurrentTrip") { resumeCurrentTripAlreadyRunningMessage() }
            return false
        }

        try {
            checkAccessTokenForCheckIn()
        } catch (e: ErrorException) {
            logger.error("resumeCurrentTrip", e) { resumeCurrentTripExpiredMessage() }
            return false
        }

        val checkIn = storage.currentTrip
        val checkInData = CheckInData.fromCheckInPayload(checkIn?.checkIn) ?: return false
        val ticket = Ticket.fromCheckInResponse(checkIn?.ticket) ?: return false

        // Stop info is rebuilt from the stored check-in stop; first()!! requires toEvent to
        // produce at least one entry.
        val stopInfo = checkInData.stop.toEvent(null).stopInfo?.first()!!
        // A Resume event is sent without the check-in location that a Start event carries.
        startTracking(checkInStopInfo = stopInfo, ticket = ticket, Event.Action.Resume)

        // Delegates get onDidCheckIn again, just as after a fresh check-in.
        delegates.forEach { it.onDidCheckIn(checkInData, ticket) }
        return true
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Public CiBo Methods
    //----------------------------------------------------------------------------------------------------------------------------------------

    override fun getServerTimeDifference(callback: (Int) -> Unit) {
        logger.trace(GetServerTimeDifferenceName)

        // The callback is invoked from the coroutine that fetchServerTimeDifference runs in.
        scope.launch { fetchServerTimeDifference(callback, this@ControllerImpl) }
    }

    /**
     * On an ErrorException the callback gets an empty list along with the error; other exceptions
     * are not caught here.
     */
    override fun getNearbyStops(callback: (List<Stop>, Error?) -> Unit) {
        logger.trace(GetNearbyStopsName)

        scope.launch {
            var result: List<Stop> = emptyList()
            var error: Error? = null
            try {
                // Calls the imported top-level getNearbyStops, not this method, because the
                // arguments differ.
                result = getNearbyStops(trackingController, config)
            } catch (e: ErrorException) {
                error = e.error
            }
            callback(result, error)
        }
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Authorization Manager
    //----------------------------------------------------------------------------------------------------------------------------------------

    override val accessToken: String? get() {
        logger.trace(GetAccessTokenSignature)

        // Returns whatever token is stored, with no validity check.
        return authorizationManager.accessToken()?.token
    }

    @Throws(ErrorException::class)
    private fun loginInternal(accessToken: String, expiresIn: Long) {
        // With an active trip, a new token is accepted only if its subject matches the one stored
        // at check-in. If either token fails to parse, the login goes ahead unchecked.
        logger.trace { loginInternalMessage() }

        val existingToken = storage.currentTrip?.token
        if (existingToken == null) {
            authorizationManager.login(accessToken, expiresIn)
            return
        }

        val existing = try { JWT.parse(existingToken) } catch (t: Throwable) { null }
        val set = try { JWT.parse(accessToken) } catch (t: Throwable) { null }

        // Example: a stored token with sub "1" and a new one with sub "2" throw
        // NonMatchingProfileIdForActiveCheckIn, so the stored login is left unchanged.
        if (existing != null && set != null && existing.payload.sub != set.payload.sub) {
            throw ErrorException(Error(ErrorCode.NonMatchingProfileIdForActiveCheckIn))
        }

        authorizationManager.login(accessToken, expiresIn)
    }

    /**
     * A failure is both sent to onLoginFailed and returned; success returns null after onDidLogin.
     */
    override fun setAccessToken(accessToken: String, expiresIn: Long): Error? {
        logger.trace { setAccessTokenMessage() }

        try {
            loginInternal(accessToken, expiresIn)
            delegates.forEach { it.onDidLogin() }
        } catch (e: ErrorException) {
            logger.error(e) { setAccessTokenLoginFailedMessage() }
            delegates.forEach { it.onLoginFailed(e.error) }
            return e.error
        }

        return null
    }

    override fun deleteAccessToken() {
        logger.trace(DeleteAccessTokenSignature)

        // Delegates are told of a logout even when no one was logged in; the stored trip is left
        // in place.
        if (authorizationManager.isLoggedIn()) {
            authorizationManager.logout()
        }
        delegates.forEach { it.onDidLogout() }
    }

    override val currentCheckInData: CheckInData? get() {
        logger.trace(CurrentCheckInDataSignature)

        // Reflects the stored payload, so the stop is the matched stop and not necessarily the one
        // the caller passed.
        return CheckInData.fromCheckInPayload(storage.currentTrip?.checkIn)
    }

    override val currentTicket: Ticket? get() {
        logger.trace(GetCurrentTicketName)

        val ticket = Ticket.fromCheckInResponse(storage.currentTrip?.ticket)
        // A ticket that is no longer valid under the server time difference is still returned, but
        // its QR code is removed.
        return if (ticket != null && !ticket.isValid(config.timeDifference)) ticket.copy(qrCode = null) else ticket
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Requests
    //----------------------------------------------------------------------------------------------------------------------------------------

    private suspend fun sendCheckInRequest(payload: CheckInRequest.Payload, accessToken: String): CheckInRequest.Response? {
        // Returns null after notifying the delegates of any error except
        // ActiveCheckInWithoutConfirmation. That code is let through, so the check-in goes on to
        // confirmation with the returned data.
        logger.trace { sendCheckInRequestMessage() }

        val checkIn = CheckInRequest(payload = payload)
        val response = checkIn.run(config, accessToken, config.checkInOutTimeOutSeconds)

        val error = response.error(ErrorLocation.CheckIn)
        if (error != null && error.code != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
            var reportedError = error
            // Handle invalid traffic network
            if (error.code == ErrorCode.InvalidTrafficNetwork.code) {
                // An invalid traffic network is wrapped again so that the location is CheckIn and
                // the server's error sits inside it.
                reportedError = Error(ErrorCode.InvalidTrafficNetwork, location = ErrorLocation.CheckIn, inner = reportedError)
            }
            callDelegates("CheckIn failed! $error", SendCheckInRequestFailure(reportedError))
            return null
        }

        return response.data
    }

    /**
     * Returns false after notifying the delegates; the caller only needs to reset its state.
     */
    private suspend fun sendCheckInConfirmed(tripId: String, accessToken: String): Boolean {
        logger.trace { sendCheckInConfirmedMessage() }
        val checkInConfirmed = CheckInConfirmedRequest(
            payload = CheckInConfirmedRequest.Payload(
                tripId = tripId
            )
        )
        val checkInConfirmedResponse = checkInConfirmed.run(config, accessToken)
        val error = checkInConfirmedResponse.error(ErrorLocation.CheckIn)
        if (error != null) {
            callDelegates("CheckInConfirmed failed! $error", SendCheckInConfirmedFailure(error))
            return false
        }

        return true
    }

    /**
     * Fire-and-forget variant for periodic bundles. Without a stored token it returns silently. It
     * pauses the packager so that no further bundle becomes due while this one is in flight.
     */
    private fun sendTrackingBundleRequest(infos: Pair<Bundle, BundleBuilder.LastSentInfo?>, isCheckOut: Boolean = true) {
        logger.trace { sendTrackingBundleRequestMessage() }

        val accessToken = authorizationManager.accessToken() ?: return

        bundlePackager?.pause()

        val bgContext = requestBackgroundTask("net.belteria.cibo.sendTrackingBundle")

        scope.launch {
            sendTrackingBundleRequest(
                infos = infos,
                accessToken = accessToken.token,
                isCheckOut = isCheckOut
            )
        }.invokeOnCompletion(EndBackgroundTaskCallback(bgContext))
    }

    /**
     * Returns true when the server sends data, and records the last-sent info so that later
     * bundles build on it. Failures notify delegates only when isCheckOut is set and an error is
     * present; otherwise the next send is deferred through waitUntil.
     */
    internal suspend fun sendTrackingBundleRequest(
        infos: Pair<Bundle, BundleBuilder.LastSentInfo?>,
        accessToken: String,
        isCheckOut: Boolean
    ): Boolean {
        logger.trace { sendTrackingBundleRequestWithTokenMessage() }

        bundlePackager?.pause()

        try {
            val trackingBundleRequest = TrackingBundleRequest(bundle = infos.first)
            val trackingBundleResponse = trackingBundleRequest.run(config, accessToken)

            return if (trackingBundleResponse.data != null) {
                // The builder's last-sent marker advances only after a successful send, so a
                // failed bundle's content is not marked as sent.
                infos.second?.let { bundleBuilder?.setLastSentInfo(it) }
                true
            } else {
                val error = trackingBundleResponse.error(ErrorLocation.CheckOut)
                if (error != null && isCheckOut) {
                    callDelegates(func = SendTrackingBundleRequestFailure(error))
                } else {
                    bundlePackager?.waitUntil = DateTime().plus(300)
                }
                false
            }
        } catch (e: Throwable) {
            // An exception also defers the packager before it is rethrown to the caller.
            bundlePackager?.waitUntil = DateTime().plus(300)
            throw e
        } finally {
            // The packager resumes on every path, so the pause made by either variant never
            // outlasts the request.
            bundlePackager?.resume()
        }
    }

    //endregion

    private fun callDelegates(log: String? = null, func: (Controller.Delegate) -> Unit) {
        // When a message is given it is logged at error level before the delegates are called in
        // set order.
        logger.trace(CallDelegatesLog)

        log?.let { logger.error(CallDelegatesMessage(it)) }
        delegates.forEach { func(it) }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Force Check Out
    //----------------------------------------------------------------------------------------------------------------------------------------

    internal fun stopTracking() {
        // Tears tracking down: the listener is removed so onUpdate stops, the stored trip is
        // cleared so isCheckedIn turns false, and the builder is stopped and deleted.
        logger.trace { stopTrackingMessage() }

        bundlePackager?.pause()
        trackingController.removeListener(this)
        supervisor?.stop()
        supervisor = null
        storage.currentTrip = null
        bundleBuilder?.stop(trackingController)
        bundleBuilder?.delete()
        bundleBuilder = null
        bundlePackager = null
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region Order Window
    //----------------------------------------------------------------------------------------------------------------------------------------

    override fun getOrderWindows(callback: (List<OrderWindow>?, Error?) -> Unit) {
        // Order windows are requested for 30 days and sorted by id; the callback may receive data
        // and an error together.
        logger.trace(GetOrderWindowsName)

        val accessToken = try { checkAccessToken() } catch (e: ErrorException) {
            callback(null, e.error)
            return
        }

        scope.launch {
            val request = OrderWindowRequest(
                payload = OrderWindowRequest.Payload(
                    days = 30
                )
            )
            val result = request.run(config, accessToken)
            val error = result.error()
            // The !! throws inside the coroutine if any entry cannot be converted, and the
            // callback is then not called.
            val data = result.data?.orderWindows?.map { OrderWindow.fromRequestData(it)!! }?.sortedBy { it.id }
            callback(data, error)
        }
    }

    /**
     * The order window id is passed back to the callback alongside the result, on both the error
     * and the success path.
     */
    override fun getMyTickets(orderWindowId: Long, callback: (List<MyTicket>?, orderWindowId: Long, Error?) -> Unit) {
        logger.trace(GetMyTicketsName)

        val accessToken = try { checkAccessToken() } catch (e: ErrorException) {
            callback(null, orderWindowId, e.error )
            return
        }

        scope.launch {
            fetchMyTicketsOfOrderWindow(orderWindowId, this@ControllerImpl, accessToken, callback)
        }
    }

    /**
     * Token errors are reported synchronously; the paging arguments go to fetchMyTicketsFromTo
     * unchanged.
     */
    override fun getMyTickets(from: String, to: String, index: Int, maxNumber: Int, callback: (List<MyTicket>?, Error?) -> Unit) {
        logger.trace(GetMyTicketsFromToName)

        val accessToken = try { checkAccessToken() } catch (e: ErrorException) {
            callback(null, e.error)
            return
        }

        scope.launch {
            fetchMyTicketsFromTo(index, maxNumber, from, to, this@ControllerImpl, accessToken, callback)
        }
    }

    /**
     * Same pattern as the other queries: a synchronous token check, then the job runs in the main
     * scope and reports through the callback.
     */
    override fun getBestPrice(from: String, to: String, callback: (List<BestPriceResult>?, Error?) -> Unit) {
        logger.trace(BestPriceSignature)

        val accessToken = try { checkAccessToken() } catch (e: ErrorException) {
            callback(null, e.error)
            return
        }

        scope.launch {
            BestPriceJob(from, to, this@ControllerImpl, accessToken, callback).execute()
        }
    }

    /**
     * The ticket order id is passed to CiBoTicketDetailsJob unchanged.
     */
    override fun getCiBoTicketDetails(ticketOrderID: Long, callback: (CiBoTicketDetails?, Error?) -> Unit) {
        logger.trace(CiBoTicketDetailsSignature)

        val accessToken = try { checkAccessToken() } catch (e: ErrorException) {
            callback(null, e.error)
            return
        }

        scope.launch {
            CiBoTicketDetailsJob(ticketOrderID, this@ControllerImpl, accessToken, callback).execute()
        }
    }

    /**
     * fetchTicketDetails reports through the same callback after the token check passes.
     */
    override fun getTicketDetails(ticketId: Long, callback: (MyTicket?, Error?) -> Unit) {
        logger.trace(GetTicketDetailsName)

        val accessToken = try { checkAccessToken() } catch (e: ErrorException) {
            callback(null, e.error)
            return
        }

        scope.launch {
            fetchTicketDetails(ticketId, this@ControllerImpl, accessToken, callback)
        }
    }
    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Background Tasks / Notifications
    //----------------------------------------------------------------------------------------------------------------------------------------

    override fun handleNotificationAction(notificationCode: Int, actionCode: Int) {
        // The continue and check-out choices are recorded as notification events in the current
        // bundle. Every action, including unknown ones, is then forwarded to the supervisor.
        logger.trace(HandleNotificationActionName)

        if (actionCode == Notification.Action.continueJourney.code) {
            bundleBuilder?.addEvent(
                event = Event(
                    action = Event.Action.Notification,
                    notification = listOf("User selected 'continue journey' (Code $notificationCode)")
                )
            )
        } else if (actionCode == Notification.Action.checkOut.code) {
            bundleBuilder?.addEvent(
                event = Event(
                    action = Event.Action.Notification,
                    notification = listOf("User selected 'check out' (Code $notificationCode)")
                )
            )
        }

        supervisor?.handleNotificationAction(notificationCode, actionCode)
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Supervisor
    //----------------------------------------------------------------------------------------------------------------------------------------

    private fun startSupervisor(checkInStop: Stop, ticket: Ticket) {
        // Requires bundleBuilder to be set, which startTracking does first; the packager and
        // supervisor share the check-in stop and ticket.
        logger.trace { startSupervisorMessage() }

        bundlePackager = BundlePackager(
            config = config,
            checkInStop = checkInStop,
            ticket = ticket,
            bundleBuilder = bundleBuilder!!
        )

        supervisor = Supervisor(
            config = config,
            checkInStop = checkInStop,
            ticket = ticket,
            context = trackingController.context,
            previousEvents = bundleBuilder?.events,
            onNewNotification = { notification, checkIn, checkOutType ->
                logger.debug(SupervisorNotificationLog(notification, checkIn))

                if (notification.isForcedCheckOut) {
                    // For a forced check-out the packager is paused before the notification event
                    // is added, so no periodic bundle is sent while check-out begins.
                    bundlePackager?.pause()
                }

                val event = Event(
                    action = Event.Action.Notification,
                    notification = listOf(notification.text)
                )
                bundleBuilder?.addEvent(event = event)

                if (notification.isForcedCheckOut) {
                    // A forced check-out uses the supervisor's type, or SelectedStopList when none
                    // is given, and goes through normal stop validation.
                    checkOut(checkIn, checkOutType ?: CheckOutRequest.Payload.CheckOutType.SelectedStopList)
                }

                callDelegates(func = SupervisorDisplayNotification(notification, checkIn))
            }
        )
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Start Tracking
    //----------------------------------------------------------------------------------------------------------------------------------------

    private fun startTracking(checkInStopInfo: Event.StopInfo, ticket: Ticket, action: Event.Action) {
        // The builder is started before this class registers as a listener, and tracking starts
        // before the supervisor is created, because startSupervisor needs the builder.
        logger.trace { startTrackingMessage() }

        val builder = BundleBuilder(trackingController.context, ticket.tripId)
        builder.start(trackingController)

        bundleBuilder = builder

        // From here on onUpdate receives events; stopTracking removes this listener again.
        trackingController.addListener(this)

        val event = when(action) {
            Event.Action.Start -> Event(
                action = Event.Action.Start,
                id = ticket.tripId,
                location = Event.Location(
                    wgs84 = checkInStopInfo.coordinate,
                    source = "checkin"
                ),
                stopInfo = listOf(checkInStopInfo),
            )
            else -> Event(
                action = Event.Action.Resume,
                id = ticket.tripId,
            )
        }
        trackingController.start(event)
        // Altitude info starts off and is switched on only by a later StopFound event in onUpdate.
        trackingController.setProviderStatus(net.belteria.tracking.Controller.Provider.AltitudeInfo, false)

        // The supervisor's check-in stop is converted from the matched stop info, not from the
        // caller's stop.
        startSupervisor(checkInStop = checkInStopInfo.toStop(), ticket = ticket)
    }

    //endregion

    companion object {
        /**
         * Attaches the CheckIn location to a code, matching the errors that the check-in failure
         * paths report.
         */
        internal fun checkInError(code: ErrorCode): Error = Error(code, location = ErrorLocation.CheckIn)
    }
}
