/*
 * Raises a forced check-out, typed as missing location permission, when a location-update event
 * carries a location flagged as mock; a null event, any other event and an update without a
 * location yield no result.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

class MockLocationRule : Rule {
    override fun check(now: DateTime, event: Event?): Rule.Result? {
        if (event == null) return null
        if (event.action != Event.Action.LocationUpdate) return null
        val location = event.location

        return if (location != null && location.isMockLocation) {
            Rule.Result(
                Notification.create(
                    NotificationCode.DetectedMockLocation,
                    true
                ),
                CheckOutRequest.Payload.CheckOutType.BeOutMissingLocationPermission
            )
        } else {
            null
        }
    }
}
