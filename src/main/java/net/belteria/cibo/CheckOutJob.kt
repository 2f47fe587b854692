/*
 * Performs a check-out in two steps: it first sends any pending tracking bundle, then sends the
 * check-out request and reports the outcome to every delegate. On success, or when the server
 * reports no active check-in, it stops tracking and clears storage.isCheckOutRunning. Every other
 * failure path calls checkOutResumeTracking instead.
 */
package net.belteria.cibo

import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.cibo.util.ErrorLocation
import net.belteria.tracking.Bundle
import net.belteria.tracking.BundleBuilder

internal class CheckOutJob(
    private val bundleInfos: Pair<Bundle, BundleBuilder.LastSentInfo?>?,
    private val controller: ControllerImpl,
    private val accessToken: String,
    private val checkOutPayload: CheckOutRequest.Payload,
    private val currentTrip: CurrentTrip
) {
    suspend fun execute() {
        // With no bundle info, the send step is skipped and the request goes out directly.
        if (bundleInfos != null) {
            val sendSuccess = controller.sendTrackingBundleRequest(
                bundleInfos,
                accessToken,
                true
            )
            // If the bundle send fails, the check-out is abandoned without any delegate callback,
            // and tracking resumes.
            if (!sendSuccess) {
                controller.checkOutResumeTracking()
                return
            }
        }

        val checkOutRequest = CheckOutRequest(checkOutPayload)
        val result = checkOutRequest.run(controller.config, accessToken, controller.config.checkInOutTimeOutSeconds)

        // if no error, handle checkOut success
        val error = result.error(ErrorLocation.CheckOut)
        if (error == null) {
            val checkOutData = CheckOutData.fromCheckOutResponse(result.data, checkOutPayload.tripId)
            // A successful response that cannot become CheckOutData is logged and reported to
            // delegates as an internal error located at CheckOut.
            if (checkOutData == null) {
                controller.logger.error(CheckOutDataErrorMessage(result))

                val internalError = Error(ErrorCode.InternalError, ErrorLocation.CheckOut)
                controller.delegates.forEach { delegate ->
                    delegate.onCheckOutFailed(internalError)
                }
                controller.checkOutResumeTracking()
                return
            }

            controller.stopTracking()
            controller.delegates.forEach { delegate ->
                val checkInData = CheckInData.fromCheckInPayload(currentTrip.checkIn)!!
                delegate.onDidCheckOut(checkOutData, checkInData)
            }
            controller.storage.isCheckOutRunning = false
            return
        }

        // if checkOut failed because there is no active checkIn
        // stop tracking
        if (error.code == ErrorCode.NoActiveCheckIn.code) {
            controller.stopTracking()
            controller.delegates.forEach { delegate ->
                delegate.onCheckOutFailed(Error(ErrorCode.NoActiveCheckIn))
            }
            controller.storage.isCheckOutRunning = false
            return
        }

        // the server's code for an invalid traffic network becomes that error here
        val thrownError = if (error.code == ErrorCode.InvalidTrafficNetwork.code) {
            // The received error is kept as the third argument of the new Error.
            Error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckOut, error)
        } else {
            error
        }
        controller.delegates.forEach { delegate ->
            delegate.onCheckOutFailed(thrownError)
        }
        controller.checkOutResumeTracking()
    }
}
