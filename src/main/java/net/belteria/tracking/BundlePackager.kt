/*
 * Builds a Bundle of tracked events for sending, and returns it with a new LastSentInfo recording
 * the last event index and waypoint index already sent. getPackage first checks that there are
 * unsent events. It then asks getNewWaypoints for waypoints not yet sent, and has getBundleInfo
 * build the bundle from only the unsent events. The caller must pass the returned LastSentInfo
 * into the next call so that later bundles cover only newer events.
 */
package net.belteria.tracking

import java.util.Locale

import net.belteria.common.util.DateTime

class BundlePackager {
    fun getPackage(tripId: String?,
        clientName: String?,
        events: List<Event>,
        beacons: List<Bundle.Beacon>,
        lastSentInfo: BundleBuilder.LastSentInfo?,
        additionalInfo: Bundle.AdditionalInfo? = null,
        sentTime: DateTime = DateTime(),
        logs: List<Bundle.LogEntry>? = null,
        validStopPredicate: (Event.StopInfo) -> Boolean = { true }): Pair<Bundle, BundleBuilder.LastSentInfo>? {
        // getBundleInfo calls first() and last() on the events, so an empty list must stop here.
        if (events.isEmpty()) return null

        // With 5 events and lastEventIdx 4 there is nothing new, so no bundle is built.
        if (lastSentInfo != null && lastSentInfo.lastEventIdx == events.count() - 1) return null

        val wayPointInfo = getNewWaypoints(events, lastSentInfo, validStopPredicate)
        val wayPoints = wayPointInfo?.first
        val wayPointCount = wayPointInfo?.second ?: 0

        // With lastEventIdx 2 and 6 events, only indices 3 to 5 go into the bundle.
        val relevantEvents = if (lastSentInfo != null) events.subList(lastSentInfo.lastEventIdx + 1, events.count()) else events

        val bundle = getBundleInfo(tripId,
            clientName,
            wayPoints,
            relevantEvents,
            beacons,
            additionalInfo,
            sentTime,
            logs)

        // wayPointCount - 1 is the last waypoint index; when no waypoints came back it is -1, so
        // maxOf keeps the previous index.
        return bundle to BundleBuilder.LastSentInfo(events.count() - 1,
            maxOf(lastSentInfo?.lastWayPointIdx ?: 0, wayPointCount - 1))
    }

    private fun getNewWaypoints(events: List<Event>,
        lastSentInfo: BundleBuilder.LastSentInfo?,
        validStopPredicate: (Event.StopInfo) -> Boolean): Pair<List<Bundle.WayPoint>, Int>? {
        val stopsCount = events.count { it.action == Event.Action.Stop }

        // Waypoints are rebuilt from all events on the first bundle, or while there are at most
        // three stops.
        return if (stopsCount <= 3 || lastSentInfo == null) {
            val wayPoints = Bundle.WayPoint.fromEvents(events, validStopPredicate)

            if (wayPoints.isEmpty()) return null

            when(lastSentInfo) {
                null -> wayPoints to wayPoints.count()
                else -> {
                    val currentFirstStop = wayPoints.last()
                    val lastSentStop = wayPoints[lastSentInfo.lastWayPointIdx]

                    // The newest waypoint is compared with the one at the last sent index, and
                    // waypoints are resent only if the stop id changed, the old stop outlived the
                    // last sent event, or the newest location came from checkout.
                    val stopChanged = currentFirstStop.stops!![0].id != lastSentStop.stops!![0].id
                    val lastStopStillActive = lastSentStop.disappearTime?.let { it > events[lastSentInfo.lastEventIdx].datetime } ?: false
                    val checkedOut = currentFirstStop.locationAppear?.source == "checkout"

                    if (!stopChanged && !lastStopStillActive && !checkedOut) return null

                    // the last sent waypoint is sent again while it was still active after the last sent event
                    val startIdx = lastSentInfo.lastWayPointIdx + if (lastStopStillActive) 0 else 1
                    wayPoints.subList(startIdx, wayPoints.count()) to wayPoints.count()
                }
            }
        } else { // more than three stops and a package was already sent, so no new waypoints are added.
            null
        }
    }

    private fun getBundleInfo(tripId: String?,
        clientId: String?,
        wayPoints: List<Bundle.WayPoint>?,
        events: List<Event>,
        beacons: List<Bundle.Beacon>,
        additionalInfo: Bundle.AdditionalInfo?,
        sentTime: DateTime,
        logs: List<Bundle.LogEntry>?): Bundle {
        val timestamps = Bundle.Timestamps(events.first().datetime,
            events.last().datetime,
            sentTime)

        val lowercaseClientId = clientId?.lowercase(Locale.ROOT)

        // The time window is inclusive at both ends, so a beacon stamped exactly at the first or
        // last event time is kept.
        val relevantBeacons = beacons.filter { it.datetime in timestamps.begin..timestamps.end }

        val relevantLogs = logs?.filter { it.datetime in timestamps.begin..timestamps.end }

        return Bundle(tripId,
            clientName = lowercaseClientId,
            timestamps = timestamps,
            wayPoints = wayPoints,
            beacons = relevantBeacons,
            additionalInfo = additionalInfo,
            rawData = events,
            logs = relevantLogs)
    }
}
