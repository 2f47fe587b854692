/*
 * Turns a list of change events into full snapshots: the first event is yielded as is, and each
 * later one is merged into a running copy that takes the new time and action plus only the part
 * that action concerns, keeping every other part from earlier events. Must run inside a sequence
 * builder and needs a non-empty list, since events[0] throws on an empty one.
 */
package net.belteria.tracking

import kotlin.sequences.SequenceScope

/**
 * Fills missing stopInfo, altitude, etc. with information from previous events.
 */
internal suspend inline fun SequenceScope<Event>.yieldFilledEvents(events: List<Event>) {
    var filledEvent = events[0]
    yield(filledEvent)
    events.drop(1).forEach { currentEvent ->
        when (currentEvent.action) {
            // Each Action has a branch in this when, so a new Action needs one too. These actions
            // change only time and action; beaconInfo and notification are never taken from later
            // events, so they keep the first event's values.
            Event.Action.None, Event.Action.Start, Event.Action.Resume,
            Event.Action.CheckIn, Event.Action.CheckOut, Event.Action.BeaconUpdate,
            Event.Action.Notification, Event.Action.StatusDump ->
                filledEvent = filledEvent.copy(datetime = currentEvent.datetime, action = currentEvent.action)
            // A Stop without a location keeps the previous one, but its stopInfo always replaces
            // the old list, null included.
            Event.Action.Stop -> filledEvent = filledEvent.copy(
                datetime = currentEvent.datetime,
                action = currentEvent.action,
                location = currentEvent.location ?: filledEvent.location,
                stopInfo = currentEvent.stopInfo
            )
            Event.Action.BatteryUpdate -> filledEvent = filledEvent.copy(
                datetime = currentEvent.datetime,
                action = currentEvent.action,
                batteryInfo = currentEvent.batteryInfo
            )
            Event.Action.LocationUpdate -> filledEvent = filledEvent.copy(
                datetime = currentEvent.datetime,
                action = currentEvent.action,
                location = currentEvent.location
            )
            // Clears the location instead of carrying the old one forward.
            Event.Action.LocationUnknown -> filledEvent = filledEvent.copy(
                datetime = currentEvent.datetime,
                action = currentEvent.action,
                location = null
            )
            Event.Action.AltitudeUpdate -> filledEvent = filledEvent.copy(
                datetime = currentEvent.datetime,
                action = currentEvent.action,
                altitude = currentEvent.altitude
            )
            Event.Action.StopFound, Event.Action.StopLost, Event.Action.StopUpdate -> filledEvent = filledEvent.copy(
                datetime = currentEvent.datetime,
                action = currentEvent.action,
                stopInfo = currentEvent.stopInfo
            )
            Event.Action.RouteUpdate -> filledEvent = filledEvent.copy(
                datetime = currentEvent.datetime,
                action = currentEvent.action,
                routeInfo = currentEvent.routeInfo
            )
            Event.Action.VehicleFound, Event.Action.VehicleLost, Event.Action.VehicleUpdate -> filledEvent = filledEvent.copy(
                datetime = currentEvent.datetime,
                action = currentEvent.action,
                vehicleInfo = currentEvent.vehicleInfo
            )
            Event.Action.Accelerometer -> filledEvent = filledEvent.copy(
                datetime = currentEvent.datetime,
                action = currentEvent.action,
                accelerometer = currentEvent.accelerometer
            )
        }
        yield(filledEvent)
        // Done after the yield, so the StopLost snapshot still shows the lost stop while the
        // snapshots after it start without stop info.
        if (filledEvent.action == Event.Action.StopLost) {
            // reset stop info and start over
            filledEvent = filledEvent.copy(stopInfo = null)
        }
    }

}
