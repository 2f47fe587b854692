package net.belteria.cibo

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.cibo.BestPriceRequest
import net.belteria.cibo.http.cibo.CheckInCancelRequest
import net.belteria.cibo.http.cibo.CheckInConfirmedRequest
import net.belteria.cibo.http.cibo.CheckInRequest
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.cibo.http.cibo.CiBoTicketDetailsRequest
import net.belteria.cibo.http.cibo.CommonOption
import net.belteria.cibo.http.cibo.MyTicketsRequest
import net.belteria.cibo.http.cibo.OrderWindowRequest
import net.belteria.cibo.http.cibo.TicketDetailsRequest
import net.belteria.cibo.http.cibo.TrackingBundleRequest
import net.belteria.cibo.supervisor.Supervisor
import net.belteria.cibo.util.BundlePackager
import net.belteria.cibo.util.ErrorException
import net.belteria.cibo.util.ErrorLocation
import net.belteria.cibo.util.getNearbyStops
import net.belteria.cibo.util.setI18n
import net.belteria.cibo.util.toStop
import net.belteria.common.http.jwt.JWT
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.Permissions
import net.belteria.common.util.releaseBackgroundTask
import net.belteria.common.util.requestBackgroundTask
import net.belteria.tracking.Bundle
import net.belteria.tracking.BundleBuilder
import net.belteria.tracking.Event

/**
 * Coordinates a check-in trip: runs check-in and check-out against the server, owns the bundle
 * builder, packager and supervisor while a trip is active, and forwards tracking events to them.
 * All three are null when no trip is active and are set together by startTracking.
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
     * Created in startTracking and cleared in stopTracking. While a trip is active it holds the
     * recorded events, and the parameterless checkOut reads the last StopFound from it.
     */
    private var bundleBuilder: BundleBuilder? = null
    /**
     * Built from bundleBuilder in startSupervisor. A pending bundle is sent only while this is
     * non-null, so no tracking data is uploaded outside a trip.
     */
    private var bundlePackager: BundlePackager? = null
    internal var supervisor: Supervisor? = null
    /**
     * This is a set, so adding the same delegate twice still gives one callback per event.
     */
    internal val delegates: MutableSet<Controller.Delegate> = mutableSetOf()

    private val authorizationManager = AuthorizationManagerImpl(config, context)
    internal val storage = Storage(config, context)
    private val scope = MainScope()
    internal val logger: Logger

    /**
     * The optional constructor delegate is registered like any later addDelegate call.
     */
    init {
        logger = Logging.logger("CiBo")
        setI18n(config.i18n)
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
        // Called by the tracking controller for each event after startTracking registers this
        // listener.
        logger.trace { Resources.onUpdate }

        // The supervisor sees every event, even when no trip is stored, before the check-in guard
        // below.
        supervisor?.onUpdate(event)

        if (!isCheckedIn()) {
            return
        }

        // The packager decides whether a bundle is due. A non-null result is uploaded as a regular
        // bundle, so failures only delay the next attempt and never raise check-out errors.
        bundlePackager?.bundleToSend(trackingController.context)?.let {
            sendTrackingBundleRequest(it, isCheckOut = false)
        }

        // Altitude info is enabled only while a stop is in range and turned off again when it is
        // lost. startTracking starts with it off.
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
        logger.trace { Resources.checkAccessToken1 }

        // A missing token and an expired token map to different error codes, so callers can tell
        // "log in" apart from "refresh".
        val accessToken = authorizationManager.accessToken()

        if (accessToken == null) {
            logger.error { Resources.checkAccessToken2 }
            throw ErrorException(Error(ErrorCode.UserNotLoggedIn))
        }
        if (!authorizationManager.isAccessTokenValid()) {
            logger.error { Resources.checkAccessToken3 }
            throw ErrorException(Error(ErrorCode.AccessTokenExpired))
        }

        return accessToken.token
    }

    @Throws(ErrorException::class)
    private fun checkAccessTokenForCheckIn(): String {
        logger.trace { Resources.checkAccessTokenForCheckIn1 }

        val accessToken = checkAccessToken()

        if (!authorizationManager.isAccessTokenValid()) {
            logger.error { Resources.checkAccessTokenForCheckIn2 }
            throw ErrorException(Error(ErrorCode.AccessTokenExpired))
        }

        return accessToken
    }

    /**
     * Result is reported only through delegates: onDidCheckIn on success, onCheckInFailed
     * otherwise. A second call made while one is running is dropped with only a log entry.
     */
    override fun checkIn(withData: CheckInData) {
        logger.trace { Resources.checkIn1 }
        logger.debug { Resources.checkIn2 }

        // Token failures are reported before the running flag is set, so the flag never has to be
        // reset on this path.
        val accessToken = try { checkAccessTokenForCheckIn() } catch (e: ErrorException) {
            delegates.forEach { it.onCheckInFailed(e.error) }
            return
        }

        // The flag is tested and set under the storage lock so that two concurrent calls cannot
        // both start a check-in. Every exit path inside the coroutine must reset it to false.
        synchronized(storage) {
            if (storage.isCheckInRunning) {
                logger.error { Resources.checkIn31 }
                return
            }
            storage.isCheckInRunning = true
        }

        // The background task is released in invokeOnCompletion, so it is freed on every exit,
        // including cancellation and exceptions.
        val bgContext = requestBackgroundTask("net.belteria.cibo.checkin")

        scope.launch job@{
            fun checkInError(code: ErrorCode): Error {
                return Error(code, location = ErrorLocation.CheckIn)
            }

            val context = trackingController.context

            // Checks run in this order: permission, location services, precise accuracy,
            // coordinate, nearby stop, area of validity. The first one that fails is the error
            // reported.
            if (!Permissions.requestLocationPermission(context, Permissions.LocationPermission.WHEN_IN_USE)) {
                val error = checkInError(ErrorCode.MissingLocationPermission)
                callDelegates("CheckIn requires location authorization status 'When in use'.") { it.onCheckInFailed(error) }
                storage.isCheckInRunning = false
                return@job
            }

            if (!Permissions.isLocationServiceEnabled(context)) {
                val error = checkInError(ErrorCode.LocationServicesDisabled)
                callDelegates("CheckIn requires location services enabled.") { it.onCheckInFailed(error) }
                storage.isCheckInRunning = false
                return@job
            }

            if (Permissions.hasReducedAccuracyInformation(context)) {
                val error = checkInError(ErrorCode.ReducedAccuracyLocations)
                callDelegates("CheckIn requires precise locations.") { it.onCheckInFailed(error) }
                storage.isCheckInRunning = false
                return@job
            }

            // The stop must carry coordinates because nearby stops are searched around them.
            val coordinate = withData.stop.wgs84
            if (coordinate == null) {
                logger.error("CheckIn") {
                    "Missing fields in supplied check-in stop. \n" +
                            "id: ${withData.stop.globalId} \n" +
                            "name: ${withData.stop.name} \n" +
                            "lat: ${withData.stop.lat} \n" +
                            "lon: ${withData.stop.lon} \n"
                }
                val error = checkInError(ErrorCode.StopNotMatchingCoordinate)
                callDelegates { it.onCheckInFailed(error) }
                storage.isCheckInRunning = false
                return@job
            }

            // Matches either the stop itself or its parent station, so a platform id or a station
            // id both qualify.
            val stopInfo = trackingController.getNearbyStops(coordinate).firstOrNull {
                it.id == withData.stop.globalId || it.parentId == withData.stop.globalId
            }

            if (stopInfo == null) {
                logger.error("CheckIn") {
                    "Failed to found stop in the proximity of $coordinate. \n" +
                            "(Looking for stop with id: ${withData.stop.globalId}) \n"
                }
                val error = checkInError(ErrorCode.StopNotMatchingCoordinate)
                callDelegates { it.onCheckInFailed(error) }
                storage.isCheckInRunning = false
                return@job
            }

            if (config.areaOfValidity.isNotAllowed(stopInfo)) {
                logger.error("CheckIn") {
                    "Stop outside area of validity: \n" +
                            "id: ${stopInfo.id}, omc: ${stopInfo.omc} \n"
                }
                val error = checkInError(ErrorCode.InvalidTrafficNetwork)
                callDelegates { it.onCheckInFailed(error) }
                storage.isCheckInRunning = false
                return@job
            }

            // These options travel with the check-in payload. stop_nets is added only when the
            // stop lists networks, encoded as a JSON array.
            val commonOptions = mutableListOf(
                CommonOption("stop_omc", stopInfo.omc.toString()),
                CommonOption("lib_version", "1.3.2"),
            )
            stopInfo.nets?.let {
                commonOptions.add(CommonOption("stop_nets", Json.encodeToString(ListSerializer(Event.StopInfo.Net.serializer()), it)))
            }
            // The payload uses the server-matched stop rather than the caller's. Parent name and
            // id are preferred, and the !! throws if both the parent value and the stop's own
            // value are null.
            val payload = withData.copy(
                stop = Stop(
                    (stopInfo.parentName ?: stopInfo.name)!!,
                    (stopInfo.parentId ?: stopInfo.id)!!,
                    lat = stopInfo.coordinate?.lat,
                    lon = stopInfo.coordinate?.lon,
                )
            ).toCheckInPayload(commonOptions)
            val response = sendCheckInRequest(payload = payload, accessToken = accessToken)

            // A null response means sendCheckInRequest has already notified the delegates, so only
            // the flag is reset here.
            if (response == null) {
                storage.isCheckInRunning = false
                return@job
            }

            val ticket = Ticket.fromCheckInResponse(response)
            if (ticket == null) {
                logger.error("CheckIn") { "Failed! \n$response" }
                callDelegates { it.onCheckInFailed(Error(ErrorCode.InternalError, ErrorLocation.CheckIn)) }
                storage.isCheckInRunning = false
                return@job
            }

            // The check-in counts only after the confirmation succeeds. If it fails, no trip is
            // stored and delegates already received the error.
            if (!sendCheckInConfirmed(tripId = ticket.tripId, accessToken = accessToken)) {
                storage.isCheckInRunning = false
                return@job
            }

            // The token is stored with the trip so that later logins can be checked for the same
            // subject and check-out can send the user id.
            storage.currentTrip = CurrentTrip(
                checkIn = payload,
                ticket = response,
                token = authorizationManager.accessToken()?.token
            )
            // Delegates receive the caller's original data, not the rewritten stop.
            delegates.forEach { it.onDidCheckIn(withData, ticket) }

            // The flag is cleared before tracking starts. A new checkIn is still blocked in
            // effect, because the trip is now stored.
            storage.isCheckInRunning = false
            startTracking(checkInStopInfo = stopInfo, ticket = ticket, action = Event.Action.Start)

        }.invokeOnCompletion {
            releaseBackgroundTask(bgContext)
        }
    }

    /**
     * The supervisor is paused while the cancel request is in flight. It is restarted only if the
     * request fails; on success tracking is torn down.
     */
    override fun cancelCheckIn(callback: (Error?) -> Unit) {
        logger.trace { Resources.cancelCheckIn1 }

        // Any token error, including expiry, is reported here as UserNotLoggedIn.
        val accessToken = try { checkAccessToken() } catch (e: ErrorException) {
            callback(Error(ErrorCode.UserNotLoggedIn))
            return
        }
        if (!isCheckedIn()) {
            callback(Error(ErrorCode.NoActiveCheckIn))
            return
        }
        val tripId = storage.currentTrip?.ticket?.tripId
        if (tripId == null) {
            callback(Error(ErrorCode.NoActiveCheckIn))
            return
        }

        supervisor?.pause()

        scope.launch {
            val request = CheckInCancelRequest(
                payload = CheckInCancelRequest.Payload(
                    tripId = tripId,
                )
            )
            val result = request.run(config, accessToken)

            if (result.hasData()) {
                stopTracking()
                callback(null)
            } else {
                val error = result.error(ErrorLocation.CheckInCancel)
                callDelegates("CheckInCancel failed! $error") { it.onCheckInCancelFailed(error) }
                supervisor?.start()
                callback(error)
            }
        }
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Check Out
    //----------------------------------------------------------------------------------------------------------------------------------------

    private fun checkOut(stop: Stop, checkOutPayload: CheckOutRequest.Payload): Job? {
        logger.trace { Resources.checkOut1 }
        logger.debug { Resources.checkOut2 }

        // The flag is tested and set atomically. Every failure path afterwards calls
        // checkOutResumeTracking, which clears the flag and restarts supervision.
        synchronized(storage) {
            if (storage.isCheckOutRunning) {
                logger.error { Resources.checkOut31 }
                return null
            }
            storage.isCheckOutRunning = true
        }

        val checkIn = storage.currentTrip
        val ticket = checkIn?.ticket
        if (checkIn == null || ticket == null) {
            logger.error { Resources.checkOut4 }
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

        // Tracking is stopped with a checkout event before the final bundle is taken, so that
        // event is included in it.
        trackingController.stop(event = stop.toEvent("checkout"))

        // forceLastSentInfo makes the packager return a final bundle even if it is not yet due.
        val infos = bundlePackager?.bundleToSend(trackingController.context, forceLastSentInfo = true)

        supervisor?.pause()

        val job = scope.launch {

            // The final bundle is sent before the check-out request. With isCheckOut set, an
            // upload error is reported as a check-out failure, yet the check-out is still
            // attempted.
            if (infos != null) {
                sendTrackingBundleRequest(
                    infos = infos,
                    accessToken = accessToken,
                    isCheckOut = true
                )
            }

            // The user id is the JWT subject of the token stored at check-in, not the current
            // token's. It falls back to "unknown" when no token was stored.
            val request = CheckOutRequest(
                payload = checkOutPayload.copy(
                    lcTripId = ticket.lcTripId,
                    departureDate = ticket.travellerDepartureDate,
                    legs = ticket.toCheckOutLegs()
                ),
                tripId = ticket.tripId,
                userId = checkIn.token?.let { JWT.parse(it).payload.sub } ?: "unknown",
                section = "MyCiBo"
            )
            val result = request.run(
                config = config,
                token = accessToken,
            )

            if (result.hasData()) {
                stopTracking()
                delegates.forEach { it.onDidCheckOut() }
            } else {
                // The server's meta code and message are folded into the error text in the form
                // "[code] message".
                val code = result.meta?.code
                val message = result.meta?.errorMessage
                val error = Error(ErrorCode.CheckOutUnsuccessful, ErrorLocation.CheckOut, "[$code] $message")
                delegates.forEach { it.onCheckOutFailed(error) }
                checkOutResumeTracking()
            }

        }

        job.invokeOnCompletion {
            releaseBackgroundTask(bgContext)
        }

        return job
    }

    /**
     * Resolves the check-out stop against nearby stops and builds the payload. Like check-in, it
     * uses the parent station when one is present.
     */
    private fun checkOut(stop: Stop, checkOutType: CheckOutRequest.Payload.CheckOutType): Job? {
        logger.trace { Resources.checkOut7 }

        val checkIn = storage.currentTrip
        val ticket = checkIn?.ticket
        // With no trip data there is nothing to resume, so tracking is torn down instead of
        // restarted.
        if (checkIn == null || ticket == null) {
            logger.error("CheckOut") { Resources.checkOut8 }
            stopTracking()
            val error = Error(ErrorCode.InternalError, ErrorLocation.CheckOut)
            delegates.forEach { it.onCheckOutFailed(error) }
            storage.isCheckOutRunning = false
            return null
        }

        val geo = stop.wgs84
        if (geo == null) {
            val error = Error(ErrorCode.InternalError.code, "Stop is missing lat / lon values.")
            logger.error("CheckOut") { Resources.checkOut10(stop) }
            val resultError = Error(ErrorCode.StopNotMatchingCoordinate, ErrorLocation.CheckOut, error)
            delegates.forEach { it.onCheckOutFailed(resultError) }
            checkOutResumeTracking2()
            return null
        }

        val stopInfo = trackingController.getNearbyStops(geo).firstOrNull {
            it.id == stop.globalId || it.parentId == stop.globalId
        }

        if (stopInfo == null) {
            logger.error("CheckOut") { Resources.checkOut12(stop, geo) }
            val error = Error(ErrorCode.StopNotMatchingCoordinate, ErrorLocation.CheckOut)
            delegates.forEach { it.onCheckOutFailed(error) }
            checkOutResumeTracking2()
            return null
        }

        val commonOptions = mutableListOf(CommonOption("lib_version", "1.3.2"))
        commonOptions.add(CommonOption("stop_omc", stopInfo.omc.toString()))
        stopInfo.nets?.let {
            commonOptions.add(CommonOption("stop_nets", Json.encodeToString(ListSerializer(Event.StopInfo.Net.serializer()), it)))
        }

        // The !! calls throw if the matched stop has no coordinate, or if both the parent value
        // and the stop's own value are null, or if the ticket has no tripId.
        return checkOut(
            stop = stop,
            checkOutPayload = CheckOutRequest.Payload(
                (stopInfo.parentName ?: stopInfo.name)!!,
                (stopInfo.parentId ?: stopInfo.id)!!,
                listOf(stopInfo.coordinate!!),
                ticket.tripId!!,
                detectionType = checkOutType,
                deviceType = CheckOutRequest.Payload.JourneyPlanner.JourneyPlannerResult,
                commonOptions = commonOptions
            )
        )
    }

    /**
     * Undoes the pause done by a failed check-out: clears the flag and restarts the supervisor and
     * the packager.
     */
    private fun checkOutResumeTracking() {
        logger.trace { Resources.checkOutResumeTracking1 }

        storage.isCheckOutRunning = false
        supervisor?.start()
        bundlePackager?.resume()
    }

    private fun checkOutResumeTracking2() {
        logger.trace { Resources.checkOutResumeTracking2 }

        storage.isCheckOutRunning = false
        supervisor?.start()
        bundlePackager?.resume()
    }

    override fun checkOut() {
        logger.trace { Resources.checkOut15 }

        if (!isCheckedIn()) {
            logger.error { Resources.checkOut16 }
            return
        }

        val checkInData = currentCheckInData
        if (checkInData == null) {
            logger.error { Resources.checkOut17 }
            return
        }

        // Checks out at the stop of the most recent StopFound event. If none was recorded, it
        // falls back to the check-in stop.
        val lastStopFound = bundleBuilder?.events?.lastOrNull { it.action == Event.Action.StopFound }
        val checkOutStop = lastStopFound?.stopInfo?.firstOrNull()?.toStop() ?: checkInData.stop
        logger.info { Resources.checkOut18(checkOutStop) }

        checkOut(stop = checkOutStop, checkOutType = CheckOutRequest.Payload.CheckOutType.SelectedStopList)
    }

    override fun checkOut(stop: Stop) {
        logger.trace { Resources.checkOut19 }

        checkOut(stop = stop, checkOutType = CheckOutRequest.Payload.CheckOutType.SelectedStopList)
    }

    override fun isCheckedIn(): Boolean {
        logger.trace { Resources.isCheckedIn1 }

        return storage.currentTrip != null
    }


    /**
     * Restores tracking for a trip stored earlier. It returns false if tracking is already
     * running, the token is invalid, or the stored trip cannot be rebuilt.
     */
    override fun resumeCurrentTrip(): Boolean {
        logger.trace { Resources.resumeCurrentTrip1 }

        if (trackingController.isRunning) {
            logger.error("resumeCurrentTrip") { Resources.resumeCurrentTrip2 }
            return false
        }

        try {
            checkAccessTokenForCheckIn()
        } catch (e: ErrorException) {
            logger.error("resumeCurrentTrip", e) { Resources.resumeCurrentTrip3 }
            return false
        }

        val checkIn = storage.currentTrip
        val checkInData = CheckInData.fromCheckInPayload(checkIn?.checkIn) ?: return false
        val ticket = Ticket.fromCheckInResponse(checkIn?.ticket) ?: return false

        // The stop info is rebuilt from the stored check-in stop. The !! throws if toEvent yields
        // no stop info.
        val stopInfo = checkInData.stop.toEvent(null).stopInfo?.first()!!
        startTracking(checkInStopInfo = stopInfo, ticket = ticket, Event.Action.Resume)

        delegates.forEach { it.onDidCheckIn(checkInData = checkInData, ticket = ticket) }
        return true
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Public CiBo Methods
    //----------------------------------------------------------------------------------------------------------------------------------------

    override fun getServerTimeDifference(callback: (Int) -> Unit) {
        logger.trace { Resources.getServerTimeDifference1 }

        scope.launch {
            val request = OrderWindowRequest(payload = OrderWindowRequest.Payload())
            val response = request.run(config)
            // Positive or negative seconds between server and local time. It is 0 when the request
            // fails, so failure and perfect sync look alike.
            val timeDifference = response.data?.serverTime?.let {
                DateTime.DifferenceInSeconds(between = it, and = DateTime())
            } ?: 0

            callback(timeDifference)
        }
    }

    override fun getNearbyStops(callback: (List<Stop>, Error?) -> Unit) {
        logger.trace { Resources.getNearbyStops1 }

        scope.launch {
            var result: List<Stop> = emptyList()
            var error: Error? = null
            try {
                result = trackingController.getNearbyStops(config)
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

    override fun getAccessToken(): String? {
        logger.trace { Resources.getAccessToken1 }

        return authorizationManager.accessToken()?.token
    }

    @Throws(ErrorException::class)
    private fun loginInternal(accessToken: String, expiresIn: Long) {
        logger.trace { Resources.loginInternal1 }

        // While a trip is stored, a new token must belong to the same JWT subject. If either token
        // fails to parse, the check is skipped and the login goes ahead.
        val existingToken = storage.currentTrip?.token
        if (existingToken == null) {
            authorizationManager.login(accessToken, expiresIn)
            return
        }

        val existing = try { JWT.parse(existingToken) } catch (t: Throwable) { null }
        val set = try { JWT.parse(accessToken) } catch (t: Throwable) { null }

        if (existing != null && set != null && existing.payload.sub != set.payload.sub) {
            throw ErrorException(Error(ErrorCode.NonMatchingProfileIdForActiveCheckIn))
        }

        authorizationManager.login(accessToken, expiresIn)
    }

    override fun setAccessToken(accessToken: String, expiresIn: Long): Error? {
        logger.trace { Resources.setAccessToken1 }

        try {
            loginInternal(accessToken, expiresIn)
            delegates.forEach { it.onDidLogin() }
        } catch (e: ErrorException) {
            logger.error(e) { Resources.setAccessToken3 }
            delegates.forEach { it.onLoginFailed(e.error) }
            return e.error
        }

        return null
    }

    override fun deleteAccessToken() {
        logger.trace { Resources.deleteAccessToken1 }

        if (authorizationManager.isLoggedIn()) {
            authorizationManager.logout()
        }
        delegates.forEach { it.onDidLogout() }
    }

    override fun getCurrentCheckInData(): CheckInData? {
        logger.trace { Resources.getCurrentCheckInData1 }

        return CheckInData.fromCheckInPayload(storage.currentTrip?.checkIn)
    }

    override fun getCurrentTicket(): Ticket? {
        logger.trace { Resources.getCurrentTicket1 }

        val ticket = Ticket.fromCheckInResponse(storage.currentTrip?.ticket)
        // Once the ticket is no longer valid under the configured time difference, its QR code is
        // removed so it cannot be shown.
        return if (ticket != null && !ticket.isValid(config.timeDifference)) ticket.copy(qrCodeString = null) else ticket
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Requests
    //----------------------------------------------------------------------------------------------------------------------------------------

    private suspend fun sendCheckInRequest(payload: CheckInRequest.Payload, accessToken: String): CheckInRequest.Response? {
        logger.trace { Resources.sendCheckInRequest2 }

        val checkIn = CheckInRequest(payload = payload)
        val response = checkIn.run(config, accessToken, config.checkInOutTimeOutSeconds)

        val error = response.error(ErrorLocation.CheckIn)
        // ActiveCheckInWithoutConfirmation is not treated as an error: its data is returned so
        // that the confirm step can complete the open check-in.
        if (error != null && error.code != ErrorCode.ActiveCheckInWithoutConfirmation.code) {
            var reportedError = error
            // Handle invalid traffic network
            if (error.code == -1064) {
                reportedError = Error(ErrorCode.InvalidTrafficNetwork, location = ErrorLocation.CheckIn, underlying = reportedError)
            }
            callDelegates("CheckIn failed! $error") { it.onCheckInFailed(reportedError) }
            return null
        }

        return response.data
    }

    private suspend fun sendCheckInConfirmed(tripId: String, accessToken: String): Boolean {
        logger.trace { Resources.sendCheckInConfirmed2 }
        val checkInConfirmed = CheckInConfirmedRequest(
            payload = CheckInConfirmedRequest.Payload(
                tripId = tripId
            )
        )
        val checkInConfirmedResponse = checkInConfirmed.run(config, accessToken)
        val error = checkInConfirmedResponse.error(ErrorLocation.CheckIn)
        if (error != null) {
            callDelegates("CheckInConfirmed failed! $error") { it.onCheckInFailed(error) }
            return false
        }

        return true
    }

    /**
     * Fire-and-forget variant. It is skipped silently if no token is stored, and the packager is
     * paused before launching so the same bundle is not taken again while the upload is in flight.
     */
    private fun sendTrackingBundleRequest(infos: Pair<Bundle, BundleBuilder.LastSentInfo?>, isCheckOut: Boolean = true) {
        logger.trace { Resources.sendTrackingBundleRequest1 }

        val accessToken = authorizationManager.accessToken() ?: return

        bundlePackager?.pause()

        val bgContext = requestBackgroundTask("net.belteria.cibo.sendTrackingBundle")

        scope.launch {
            sendTrackingBundleRequest(
                infos = infos,
                accessToken = accessToken.token,
                isCheckOut = isCheckOut
            )
        }.invokeOnCompletion {
            releaseBackgroundTask(bgContext)
        }
    }

    private suspend fun sendTrackingBundleRequest(
        infos: Pair<Bundle, BundleBuilder.LastSentInfo?>,
        accessToken: String,
        isCheckOut: Boolean
    ): Boolean {
        logger.trace { Resources.sendTrackingBundleRequest5 }

        bundlePackager?.pause()

        try {
            val trackingBundleRequest = TrackingBundleRequest(bundle = infos.first)
            val trackingBundleResponse = trackingBundleRequest.run(config, accessToken)

            // On success the builder records what was sent, so the next bundle starts after it. On
            // failure uploads back off for 300 on the waitUntil clock, unless the failure is
            // reported as a check-out error.
            return if (trackingBundleResponse.data != null) {
                bundleBuilder?.setLastSentInfo(infos.second)
                true
            } else {
                val error = trackingBundleResponse.error(ErrorLocation.CheckOut)
                if (error != null && isCheckOut) {
                    callDelegates { it.onCheckOutFailed(error) }
                } else {
                    bundlePackager?.waitUntil = DateTime().plus(300)
                }
                false
            }
        } catch (e: Throwable) {
            bundlePackager?.waitUntil = DateTime().plus(300)
            throw e
        } finally {
            bundlePackager?.resume()
        }
    }

    //endregion

    private fun callDelegates(log: String? = null, func: (Controller.Delegate) -> Unit) {
        logger.trace { Resources.callDelegates1 }

        log?.let { logger.error { it } }
        delegates.forEach { func(it) }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Force Check Out
    //----------------------------------------------------------------------------------------------------------------------------------------

    internal fun stopTracking() {
        logger.trace { Resources.stopTracking1 }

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
        logger.trace { Resources.getOrderWindows1 }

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
            // The !! throws inside the coroutine if any order window cannot be converted, so the
            // callback is never called in that case.
            val data = result.data?.orderWindows?.map { OrderWindow.fromRequestData(it)!! }?.sortedBy { it.id }
            callback(data, error)
        }
    }

    override fun getMyTickets(orderWindowId: Long, callback: (List<MyTicket>?, orderWindowId: Long, Error?) -> Unit) {
        logger.trace { Resources.getMyTickets1 }

        val accessToken = try { checkAccessToken() } catch (e: ErrorException) {
            callback(null, orderWindowId, e.error )
            return
        }

        scope.launch {
            val from = DateTime(orderWindowId).format(Settings().language, Settings().time.dateFormat)
            // orderWindowId is used as a millisecond timestamp. The range covers one day: 86_400 *
            // 1_000 = 86,400,000 ms.
            val to = DateTime(orderWindowId + 86_400 * 1_000L).format(Settings().language, Settings().time.dateFormat)
            val request = MyTicketsRequest(
                payload = MyTicketsRequest.Payload(
                    pageIndex = 0,
                    maxNumber = 50,
                    from = from,
                    to = to
                )
            )
            val result = request.run(config, accessToken)
            val data = result.data?.tickets?.map { MyTicket.fromRequestData(it)!! }
            val error = result.error()
            callback(data, orderWindowId, error)
        }
    }

    override fun getMyTickets(from: String, to: String, index: Int, maxNumber: Int, callback: (List<MyTicket>?, Error?) -> Unit) {
        logger.trace { Resources.getMyTickets3 }

        val accessToken = try { checkAccessToken() } catch (e: ErrorException) {
            callback(null, e.error)
            return
        }

        scope.launch {
            val request = MyTicketsRequest(
                payload = MyTicketsRequest.Payload(
                    pageIndex = index,
                    maxNumber = maxNumber,
                    from =  from,
                    to = to
                )
            )
            val result = request.run(config, accessToken)
            val data = result.data?.tickets?.map { MyTicket.fromRequestData(it)!! }
            val error = result.error()
            callback(data, error)
        }
    }

    override fun getBestPrice(from: String, to: String, callback: (List<BestPriceResult>?, Error?) -> Unit) {
        logger.trace { Resources.getBestPrice1 }

        val accessToken = try { checkAccessToken() } catch (e: ErrorException) {
            callback(null, e.error)
            return
        }

        scope.launch {
            val request = BestPriceRequest(
                payload = BestPriceRequest.Payload(
                    calendarId = 3,
                    dateFrom = from.fullDateToShortDate(),
                    dateTo = to.fullDateToShortDate()
                )
            )
            val result = request.run(config, accessToken)
            val error = result.error()
            val data = result.data?.prices?.map { BestPriceResult.fromRequestData(it)!! }
            callback(data, error)
        }
    }

    override fun getCiBoTicketDetails(ticketOrderID: Long, callback: (CiBoTicketDetails?, Error?) -> Unit) {
        logger.trace { Resources.getCiBoTicketDetails1 }

        val accessToken = try { checkAccessToken() } catch (e: ErrorException) {
            callback(null, e.error)
            return
        }

        scope.launch {
            val ticketDetails = CiBoTicketDetailsRequest(
                orderResultId = ticketOrderID
            ).run(config, accessToken)
            val ticketDetailsError = ticketDetails.error()

            ticketDetailsError?.let { error ->
                delegates.forEach { it.onOrderTicketDetailsFailed(error) }
            }

            ticketDetails.data?.let { data ->
                val result = CiBoTicketDetails.fromRequestData(data)
                delegates.forEach { it.onNewOrderResultTicketDetails(result) }
                callback(result, null)
                return@launch
            }

            // Reached only when there is no data. A server error is then reported twice: to the
            // delegates and, generically, to the callback.
            callback(null, Error(ErrorCode.InternalError.code, "fetching failed"))
        }
    }

    override fun getTicketDetails(ticketId: Long, callback: (MyTicket?, Error?) -> Unit) {
        logger.trace { Resources.getTicketDetails1 }

        val accessToken = try { checkAccessToken() } catch (e: ErrorException) {
            callback(null, e.error)
            return
        }

        scope.launch {
            val ticketDetails = TicketDetailsRequest(
                payload = TicketDetailsRequest.Payload(
                    ticketId = ticketId
                )
            ).run(config, accessToken)
            val ticketDetailsError = ticketDetails.error()

            // On error only the delegates are told, and the callback is never invoked.
            if (ticketDetailsError != null) {
                delegates.forEach { it.onOrderTicketDetailsFailed(ticketDetailsError) }
                return@launch
            }

            ticketDetails.data?.let { ticket ->
                delegates.forEach { it.onNewOrderTicketDetails(MyTicket.fromRequestData(ticket)) }
            }
            callback(ticketDetails.data?.let { MyTicket.fromRequestData(it) }, null)
        }
    }
    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Background Tasks / Notifications
    //----------------------------------------------------------------------------------------------------------------------------------------

    override fun handleNotificationAction(notificationCode: Int, actionCode: Int) {
        logger.trace { Resources.handleNotificationAction1 }

        // The user's choice is recorded as an event before the supervisor handles it.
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
        logger.trace { Resources.startSupervisor1 }

        // Must run after startTracking sets bundleBuilder, otherwise the !! throws.
        bundlePackager = BundlePackager(
            config = config,
            checkInStop = checkInStop,
            ticket = ticket,
            builder = bundleBuilder!!
        )

        supervisor = Supervisor(
            config = config,
            checkInStop = checkInStop,
            ticket = ticket,
            context = trackingController.context,
            events = bundleBuilder?.events,
            onNotify = { notification, checkIn, checkOutType ->
                logger.debug { Resources.startSupervisor2(notification, checkIn) }

                if (notification.isForcedCheckOut) {
                    bundlePackager?.pause()
                }

                val event = Event(
                    action = Event.Action.Notification,
                    notification = listOf(notification.text)
                )
                bundleBuilder?.addEvent(event = event)

                if (notification.isForcedCheckOut) {
                    // A forced check-out goes through the normal check-out path at the stop the
                    // supervisor supplies. The packager has already been paused above so no
                    // regular upload races it.
                    checkOut(checkIn, checkOutType ?: CheckOutRequest.Payload.CheckOutType.SelectedStopList)
                }

                callDelegates { it.onNotification(notification, checkIn) }
            }
        )
    }

    //endregion

    //----------------------------------------------------------------------------------------------------------------------------------------
    // region | Start Tracking
    //----------------------------------------------------------------------------------------------------------------------------------------

    private fun startTracking(checkInStopInfo: Event.StopInfo, ticket: Ticket, action: Event.Action) {
        logger.trace { Resources.startTracking1 }

        // The builder is started before the listener is added and before tracking starts, so it
        // receives the Start or Resume event.
        val builder = BundleBuilder(trackingController.context, ticket.tripId)
        builder.start(trackingController)

        bundleBuilder = builder

        trackingController.addListener(this)

        // A new check-in gives a Start event carrying the stop position. A resumed trip gives only
        // a Resume event.
        val event = when(action) {
            Event.Action.Start -> Event(
                action = Event.Action.Start,
                tripId = ticket.tripId,
                location = Event.Location(
                    geo = checkInStopInfo.coordinate,
                    provider = "checkin"
                ),
                stopInfo = listOf(checkInStopInfo),
            )
            else -> Event(
                action = Event.Action.Resume,
                tripId = ticket.tripId,
            )
        }
        trackingController.start(event)
        trackingController.setProviderStatus(net.belteria.tracking.Controller.Provider.AltitudeInfo, false)

        startSupervisor(checkInStop = checkInStopInfo.toStop(), ticket = ticket)
    }

    //endregion

}
