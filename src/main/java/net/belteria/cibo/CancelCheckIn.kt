/*
 * Sends a check-in-confirmed request for the trip with the controller's config and access token,
 * then reports the outcome through the callback.
 */
package net.belteria.cibo

import net.belteria.cibo.http.cibo.CheckInConfirmedRequest
import net.belteria.cibo.util.ErrorLocation

/*
 * Cancels the checkIn of the given trip; on failure the supervisor is restarted.
 */
internal suspend fun cancelCheckIn(
    tripId: String,
    controller: ControllerImpl,
    accessToken: String,
    callback: (Error?) -> Unit
) {

    val req = CheckInConfirmedRequest(CheckInConfirmedRequest.Payload(tripId, true))

    val res = req.run(controller.config, accessToken)

    // Any error found is tagged with the check-in-cancel location before it reaches the callback.
    val error = res.error(ErrorLocation.CheckInCancel)

    if(error != null) {
        callback(error)
        // The supervisor restarts only on failure, after the callback; a null supervisor is
        // skipped.
        controller.supervisor?.start()
        return
    }

    // Tracking stops only on success, before the callback receives null.
    controller.stopTracking()

    callback(null)
}
