/*
 * Runs LeftStationITRule underneath but replaces any result it produces with a non-forced
 * suggestion offering continue and check-out. Each time, it cancels the inner rule's pending
 * be-out deadline, so the inner forced be-out is dropped as soon as it is armed.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

class LeftStationITSuggestionRule : Rule {

    private val mainRule = LeftStationITRule()

    private val beOutSuggestion =
        Rule.Result(
            Notification.create(
                NotificationCode.StoppedUsingPublicTransportSuggestion,
                false,
                actions =
                listOf(
                    Notification.Action.continueJourney,
                    Notification.Action.checkOut
                )
            ),
            CheckOutRequest.Payload.CheckOutType.BeOutStoppedUsingPublicTransport
        )

    override fun check(now: DateTime, event: Event?): Rule.Result? {

        val result =
            this.mainRule.check(now, event)
                ?: return null

        this.mainRule.cancelBeOut()

        return this.beOutSuggestion
    }

    /**
     * User actions go straight to the inner rule, which owns the deadline and recording state.
     */
    override fun handleNotificationAction(notificationCode: Int, actionCode: Int): Rule.Result? =
        this.mainRule.handleNotificationAction(notificationCode, actionCode)

}
