/*
 * Turns the exit-vehicle be-out into a non-forced suggestion that offers continue and check-out,
 * and answers the user's choice. Continuing returns null and leaves the base rule's state as it
 * is. Checking out returns a forced CheckOutStarted notification carrying the stop from the last
 * stored stop event, or no stop when there is no such event or stop info.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.cibo.util.toStop

class ExitVehicleBeOutSuggestionRule : ExitVehicleBeOutRule() {

    override fun result() =
        Rule.Result(
            Notification.create(
                code = NotificationCode.ExitVehicleNoTransitStationSuggestion,
                isForcedCheckOut = false,
                actions =
                listOf(
                    Notification.Action.continueJourney,
                    Notification.Action.checkOut
                )
            ),
            CheckOutRequest.Payload.CheckOutType.BeOutExitVehicleNoTransitStation
        )


    override fun handleNotificationAction(notificationCode: Int, actionCode: Int): Rule.Result? {

        return when (notificationCode) {

            NotificationCode.ExitVehicleNoTransitStationSuggestion.code -> {

                when {

                    actionCode == Notification.Action.continueJourney.code -> {
                        null
                    }

                    actionCode == Notification.Action.checkOut.code -> {
                        // lastStopUpdate may by now be a StopLost event; its first stop info is
                        // used either way.
                        val stop =
                            this.lastStopUpdate?.stopInfo?.firstOrNull()?.toStop()
                        Rule.Result(
                            Notification.create(
                                NotificationCode.CheckOutStarted,
                                true,
                                stop
                            ),
                            CheckOutRequest.Payload.CheckOutType.BeOutExitVehicleNoTransitStation
                        )
                    }

                    else -> {
                        null
                    }
                }
            }

            else -> {
                // Notifications with other codes are not handled here and return null.
                null
            }
        }
    }
}
