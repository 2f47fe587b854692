package net.belteria.tracking

import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DeviceInfo
import net.belteria.tracking.util.DataVersion
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@Suppress("SpellCheckingInspection")
private const val BundleFormatVersion = "2"
internal val bundleLogger = Logging.logger("Bundle")
internal val builderLogger = Logging.logger("BundleBuilder")

fun Bundle.AdditionalInfo.Companion.createWithContext(context: Context): Bundle.AdditionalInfo {
    val deviceInfo = DeviceInfo(context)
    return Bundle.AdditionalInfo(
        osName = deviceInfo.name,
        osVersion = deviceInfo.version,
        deviceName = deviceInfo.deviceName,
        deviceModel = deviceInfo.deviceModel,
        appVersion = deviceInfo.appVersion,
        dataVersion = DataVersion.fromContext(context).name,
        packageName = deviceInfo.appName,
    )
}

fun Bundle.WayPoint.Companion.fromEvents(
    events: List<Event>,
    validStopPredicate: (Event.StopInfo) -> Boolean = { true },
): List<Bundle.WayPoint> {
    // Work on the filled sequence so indices in the ranges refer to this list.
    val filledEvents = Event.createFilledSequence(events).toList()
    if (filledEvents.isEmpty()) {
        return emptyList()
    }
    val isStopInfoValid: (List<Event.StopInfo>) -> Boolean = { it.any(validStopPredicate) }
    val foundLostGroups = sequence {
        var startIndex = -1
        for ((index, event) in filledEvents.withIndex()) {
            when (event.action) {
                Event.Action.Start,
                Event.Action.StopFound,
                    -> {
                    // group just start with some event of course,
                    // so this is the start, or its Found after a lost, which defines the new start.
                    if (event.stopInfo != null) {
                        if (startIndex != -1) {
                            yield(startIndex..index)
                        }
                        startIndex = index
                    }
                }

                Event.Action.Stop -> {
                    if (event.stopInfo != null) {
                        // end the current group here and directly start a
                        // group that contains only this stop.
                        if (startIndex != -1) {
                            // The open group ends just before the Stop, and the Stop itself then
                            // forms a single-event range.
                            yield(startIndex until index)
                            startIndex = -1
                        }
                        yield(index..index)
                    }
                }

                Event.Action.StopLost -> {
                    // when we don't have a group ignore.
                    if (event.stopInfo != null && startIndex != -1) {
                        yield(startIndex..index)
                        startIndex = -1
                    }
                }

                else -> {
                    // Safely ignore, otherwise.
                }
            }
        }
        if (startIndex != -1) {
            // An unclosed group runs to the last event, so its waypoint end comes only from that
            // event's action.
            yield(startIndex until filledEvents.size)
        }
    }.fold(mutableListOf<IntRange>()) { acc, range ->
        if (acc.isEmpty()) {
            acc.add(range)
        } else {
            // get the last and new one
            val lastRange = acc.last()
            // Every yielded range starts at an event with non-null stopInfo, so these !! are
            // backed by the grouping loop.
            val firstStopInfo = filledEvents[lastRange.first].stopInfo!!.first()
            val lastTS = filledEvents[lastRange.last].datetime
            val newFirstStopInfo = filledEvents[range.first].stopInfo!!
            val newFirstTS = filledEvents[range.first].datetime
            val sameLine = newFirstStopInfo.any {
                val idOfFirstStop = it.parentId ?: it.id
                val idOfFirstNewStop = firstStopInfo.parentId ?: firstStopInfo.id
                idOfFirstStop == idOfFirstNewStop
            }
            // The 10 * 60 threshold is ten minutes in the datetime units, so a gap of 600 or more
            // keeps the groups apart despite the name.
            val timeLessThanAHour = newFirstTS.minus(lastTS) < 10 * 60
            // A group whose first stops all fail validStopPredicate is dropped entirely, neither
            // merged nor added.
            if (isStopInfoValid(newFirstStopInfo)) {
                // Merging needs the same parent or stop id, a gap under the threshold, and a new
                // group that does not begin with a Stop; a Stop always stays its own waypoint.
                if (sameLine && timeLessThanAHour && filledEvents[range.first].action != Event.Action.Stop) {
                    acc.removeAt(acc.lastIndex)
                    // this is similar to new range, but with last first and this last.
                    val mergeRange = IntRange(lastRange.first, range.last)
                    acc.add(mergeRange)
                } else {
                    acc.add(range)
                }
            }
        }
        acc
    }.toList()

    val vehiclesWithMinSeenMinutes = filledEvents.vehiclesWithMinSeenMinutes()

    return foundLostGroups.map { range ->
        val cluster = filledEvents.slice(range)
        val bundleWayPointStart = cluster.first()
        val bundleWayPointEnd = cluster.last().let {
            when (it.action) {
                Event.Action.StopLost -> it
                // A single-event Stop group gets no end, because start and end would be the same
                // event.
                Event.Action.Stop -> if (it == bundleWayPointStart) null else it
                else -> null
            }
        }

        val startTime = bundleWayPointStart.datetime
        val startLocation = bundleWayPointStart.location
        val stops = bundleWayPointStart.stopInfo!!.groupBy { it.parentId }.flatMap {
            it.value.map { s ->
                val id = (s.id ?: s.parentId)!!
                Bundle.Stop(
                    name = s.parentName ?: s.name!!,
                    id = id,
                    parentId = if (id == s.parentId) null else s.parentId,
                    omc = s.omc,
                    level = s.level,
                    distance = s.distance,
                    zones = s.nets?.map { net ->
                        Bundle.Stop.Zone(net.name, net.zones)
                    },
                )
            }
        }.distinctBy { it.id }
        // Only vehicles seen for over two minutes in total across the whole sequence count, not
        // just within this cluster.
        val lines = cluster.asSequence().mapNotNull { it.vehicleInfo }.flatten()
            .filter { vehicle -> vehiclesWithMinSeenMinutes.contains(vehicle) && vehicle.lineName != null && vehicle.direction != null }
            .distinctBy { it.lineName to it.direction }
            .map { Bundle.Line(name = it.lineName!!, direction = it.direction!!, id = it.id) }
            .toList()
        val endTime = bundleWayPointEnd?.datetime
        val endLocation = bundleWayPointEnd?.location
        val altitudeRange = cluster.minMaxAltitude()

        Bundle.WayPoint(
            timestampStart = startTime,
            timestampEnd = endTime,
            locationStart = startLocation,
            locationEnd = endLocation,
            minAltitude = altitudeRange.first,
            maxAltitude = altitudeRange.second,
            stops = stops,
            lines = lines,
        )
    }
}

/**
 * Events without an altitude estimate are skipped; if none has one, both bounds are null.
 */
private fun List<Event>.minMaxAltitude(): Pair<Double?, Double?> {
    if (isEmpty()) {
        return Pair(null, null)
    }

    var minAl = Double.MAX_VALUE
    var maxAl = -Double.MAX_VALUE

    forEach { e ->
        e.altitude?.estimatedHeight?.let {
            minAl = min(minAl, it)
            maxAl = max(maxAl, it)
        }
    }

    return when {
        // An unchanged sentinel means no height was seen, as min and max always change together.
        minAl == Double.MAX_VALUE -> {
            Pair(null, null)
        }

        maxAl == -Double.MAX_VALUE -> {
            Pair(null, null)
        }

        else -> {
            Pair(minAl, maxAl)
        }
    }
}

/**
 * Each VehicleUpdate adds, for every vehicle of the previous update, the distance from its
 * firstSeenAt to now; the last update is credited against the final event. A vehicle first seen at
 * 100 and updated at 160 and 250 gets 60 + 150 = 210, above 120.
 */
private fun List<Event>.vehiclesWithMinSeenMinutes(): Set<Event.VehicleInfo> =
    fold(mutableMapOf<Event.VehicleInfo, Double>() to listOf<Event.VehicleInfo>())
    { acc, event ->
        if (event.action == Event.Action.VehicleUpdate) {
            acc.second.forEach { v ->
                val timeDiff = abs(v.firstSeenAt.minus(event.datetime))
                acc.first[v] = (acc.first[v] ?: 0.0) + timeDiff
            }
            acc.first to (event.vehicleInfo ?: emptyList())
        } else acc
    }.let { acc ->
        acc.first to last().let { last ->
            acc.second.forEach { v ->
                val timeDiff = abs(v.firstSeenAt.minus(last.datetime))
                acc.first[v] = (acc.first[v] ?: 0.0) + timeDiff
            }
        }
    }.first.filterValues { it > 2 * 60 }.keys
