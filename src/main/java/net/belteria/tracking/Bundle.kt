/*
 * Models a trip bundle as kotlinx.serialization data classes with nested record types, and builds
 * parts of it from recorded events. Bundle.toJson and Bundle.fromJson encode and decode through
 * the shared jsonNonstrict instance, and fromJson turns any parse failure into a logged null.
 * WayPoint.fromEvents fills the event list via Event.createFilledSequence and cuts it into index
 * ranges at stop-related actions. It then merges neighbouring ranges that share a stop and are
 * close in time, and turns each range into a WayPoint whose lines come only from vehicles that
 * vehiclesWithMinSeenMinutes accepted. minMaxAltitude supplies each way point's altitude span.
 */
package net.belteria.tracking

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.jsonNonstrict
import net.belteria.common.util.concurrent.freeze
import net.belteria.common.util.Context
import net.belteria.common.util.DeviceInfo
import net.belteria.tracking.util.DataVersion

/**
 * Represents the interchange format.
 */
@Serializable
data class Bundle(
    val tripId: String? = null,
    @Required
    val format: String? = BundleFormatVersion,
    val clientName: String? = null,
    val timestamps: Timestamps? = null,
    val wayPoints: List<WayPoint>? = null,
    val beacons: List<Beacon>? = null,
    val additionalInfo: AdditionalInfo? = null,
    val rawData: List<Event>? = null,
    val logs: List<LogEntry>? = null
)
{
    fun toJson(): String = jsonNonstrict.encodeToString(Bundle.serializer(), this)

    @Serializable
    data class Timestamps(
        @Serializable(ISO8601DateTimeSerializer::class)
        val begin: DateTime,
        @Serializable(ISO8601DateTimeSerializer::class)
        val end: DateTime,
        @Serializable(ISO8601DateTimeSerializer::class)
        val send: DateTime
    ) {
        // Sets send to a newly constructed DateTime(), so only begin and end come from the caller.
        constructor(begin: DateTime, end: DateTime) : this(begin, end, DateTime())
    }

    @Serializable
    data class WayPoint(
        @Serializable(ISO8601DateTimeSerializer::class)
        val appearTime: DateTime? = null,
        @Serializable(ISO8601DateTimeSerializer::class)
        val disappearTime: DateTime? = null,
        val locationAppear: Event.Location? = null,
        val locationDisappear: Event.Location? = null,
        val minAltitude: Double? = null,
        val maxAltitude: Double? = null,
        val stops: List<Stop>? = null,
        val lines: List<Line>? = null,
    ){

        /**
         * Orders the two way points by appearTime; this one counts as earlier when either time is
         * null. The earlier one gives the start data and the later one the end data, falling back
         * to its appear values when it has no disappear values. Altitudes use min and max when
         * both sides have them, otherwise whichever exists. Stops are sorted by distance before
         * distinctBy, with null distances sorting first, so for a repeated id the first entry
         * after sorting survives. Lines are unioned by data class equality. Both sides need
         * non-null stops and lines, or the !! throws.
         */
        internal fun merge(other: WayPoint): WayPoint
        {
            // left is the earlier way point, right the later one
            val left = if(this.appearTime != null && other.appearTime != null && this.appearTime > other.appearTime)
                other
            else
                this
            val right = if(left === this) other else this

            return WayPoint(
                left.appearTime,
                right.disappearTime ?: right.appearTime,
                left.locationAppear,
                right.locationDisappear ?: right.locationAppear,
                if(left.minAltitude != null && right.minAltitude != null)
                    min(left.minAltitude, right.minAltitude)
                else
                    left.minAltitude ?: right.minAltitude,
                if(left.maxAltitude != null && right.maxAltitude != null)
                    max(left.maxAltitude, right.maxAltitude)
                else
                    left.maxAltitude ?: right.maxAltitude,
                (left.stops!! + right.stops!!).sortedBy { it.distance }.distinctBy { it.id },
                left.lines!!.union(right.lines!!).toList()
            )
        }
    }

    @Serializable
    data class Stop (
        @Transient
        val name: String? = null,
        val id: String,
        @Transient
        val parentId: String? = null,
        val omc: Int = 0,
        val level: Int? = null,
        val distance: Double? = null,
        val zones: List<Zone>? = null
    )
    {
        @Serializable
        data class Zone (
            val name: String,
            val zones: List<Int>
        )
    }

    @Serializable
    data class Line(
        val line: String,
        val direction: String,
        val id: String? = null
    )

    @Serializable
    data class Beacon (
        val uuid: String,
        val major: Int,
        val minor: Int,
        @Serializable(ISO8601DateTimeSerializer::class)
        val datetime: DateTime
    ) {
        /**
         * Equality ignores datetime, so two sightings with the same uuid, major and minor compare
         * equal and collapse in sets or distinct calls. hashCode mixes the same three fields to
         * stay consistent with this.
         */
        override fun equals(other: Any?): Boolean
        {
            if (this === other) return true
            if (other !is Beacon) return false
            if (uuid != other.uuid) return false
            if (major != other.major) return false
            if (minor != other.minor) return false
            return true
        }

        override fun hashCode(): Int
        {
            var result = uuid.hashCode()
            result = 31 * result + major
            result = 31 * result + minor
            return result
        }
    }

    @Serializable
    data class AdditionalInfo(
        val deviceOS: String? = null,
        val deviceVersion: String? = null,
        val deviceName: String? = null,
        val deviceModel: String? = null,
        val appVersion: String? = null,
        val dataVersion: String? = null,
        val appName: String? = null,
        val libName: String? = null,
        val libVersion: String? = null,
        val checkInStopId: String? = null,
        @Serializable(ISO8601DateTimeSerializer::class)
        val checkInTime: DateTime? = null,
        @Serializable(CoordinateSerializer::class)
        val checkInWgs84: Coordinate? = null
    )

    @Serializable
    data class LogEntry(
        val text: String,
        val lvl: Int,
        @Serializable(ISO8601DateTimeSerializer::class)
        val datetime: DateTime
    )

    companion object
    {
        // Returns null both for a null input and for any Exception thrown while decoding, which is
        // logged through bundleLogger, so callers cannot tell the two cases apart. The decoded
        // bundle passes through freeze() before it is returned.
        fun fromJson(json: String?): Bundle?
        {
            json ?: return null

            return try
            {
                jsonNonstrict.decodeFromString(serializer(), json).freeze()
            }
            catch (e: Exception)
            {
                bundleLogger.error(e) { "Can not parse bundle from json." }
                null
            }
        }
    }
}

@Suppress("SpellCheckingInspection")
private const val BundleFormatVersion = "2"
internal val bundleLogger = Logging.logger("Bundle")
internal val builderLogger = Logging.logger("BundleBuilder")

/**
 * Copies device and app details from DeviceInfo and the data version name from DataVersion;
 * libName, libVersion and the check-in fields stay null.
 */
fun Bundle.AdditionalInfo.Companion.createWithContext(context: Context): Bundle.AdditionalInfo {
    val deviceInfo = DeviceInfo(context)
    return Bundle.AdditionalInfo(
        deviceOS = deviceInfo.name,
        deviceVersion = deviceInfo.version,
        deviceName = deviceInfo.deviceName,
        deviceModel = deviceInfo.deviceModel,
        appVersion = deviceInfo.appVersion,
        dataVersion = DataVersion.fromContext(context).name,
        appName = deviceInfo.appName,
    )
}

/**
 * Produces one WayPoint per surviving index range of the filled event list, in range order.
 * validStopPredicate only decides whether a range after the first is kept.
 */
fun Bundle.WayPoint.Companion.fromEvents(
    events: List<Event>,
    validStopPredicate: (Event.StopInfo) -> Boolean = { true },
): List<Bundle.WayPoint> {
    // An empty filled list yields no way points, and this guard also keeps
    // vehiclesWithMinSeenMinutes from calling last() on an empty list.
    val filledEvents = Event.createFilledSequence(events).toList()
    if (filledEvents.isEmpty()) {
        return emptyList()
    }
    val isStopInfoValid: (List<Event.StopInfo>) -> Boolean = { it.any(validStopPredicate) }
    // startIndex is -1 while no group is open, and ranges are yielded in event order.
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
                        // The inclusive range makes this Start or StopFound event the last element
                        // of the previous group and also the first of the new one, so the two
                        // ranges share one index. Example: StopFound at 2, then StopFound at 5,
                        // yields 2..5 and opens a new group at 5.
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
                            // The range is exclusive here, so the Stop event belongs only to its
                            // own one-element range, which is yielded next.
                            yield(startIndex until index)
                            startIndex = -1
                        }
                        yield(index..index)
                    }
                }

                Event.Action.StopLost -> {
                    // when we don't have a group ignore.
                    if (event.stopInfo != null && startIndex != -1) {
                        // The StopLost event is included in its group and closes it; a StopLost
                        // with no open group yields nothing.
                        yield(startIndex..index)
                        startIndex = -1
                    }
                }

                else -> {
                    // Safely ignore, otherwise.
                }
            }
        }
        // A group that is still open at the end runs to the last event and has no closing event.
        if (startIndex != -1) {
            yield(startIndex until filledEvents.size)
        }
    }.fold(mutableListOf<IntRange>()) { acc, range ->
        if (acc.isEmpty()) {
            // The first range is accepted without checking validStopPredicate.
            acc.add(range)
        } else {
            // get the last and new one
            val lastRange = acc.last()
            // Every yielded range starts at an event with non-null stopInfo, so these !! are
            // backed by the grouping loop.
            // The synthetic Start of the filled sequence opens the first group with no stops.
            val firstStopInfo = filledEvents[lastRange.first].stopInfo!!.firstOrNull()
            // Compares the first stop of the previous range's start event with every stop of the
            // new range's start event, each identified by parentId when present, otherwise by id.
            // An empty stop list on the previous start makes sameLine false.
            val lastTS = filledEvents[lastRange.last].datetime
            val newFirstStopInfo = filledEvents[range.first].stopInfo!!
            val newFirstTS = filledEvents[range.first].datetime
            val sameLine = firstStopInfo != null && newFirstStopInfo.any {
                val idOfFirstStop = it.parentId ?: it.id
                val idOfFirstNewStop = firstStopInfo.parentId ?: firstStopInfo.id
                idOfFirstStop == idOfFirstNewStop
            }
            // Measures the gap from the last event of the previous range to the first event of the
            // new one; it must be below 10 * 60 in the units DateTime.minus returns.
            val timeLessThanAHour = newFirstTS.minus(lastTS) < 10 * 60
            // A range whose start stops all fail validStopPredicate is dropped entirely, so the
            // next range is compared with the one before it.
            if (isStopInfoValid(newFirstStopInfo)) {
                // Merging needs a shared stop, a short gap, and neither range starting with a
                // Stop, so one-event Stop ranges always stay separate. Example: ranges 2..5 and
                // 5..9 that share a stop and are 300 apart become 2..9.
                if (sameLine && timeLessThanAHour && filledEvents[range.first].action != Event.Action.Stop &&
                    filledEvents[lastRange.first].action != Event.Action.Stop) {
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

    // Computed once over all filled events rather than per range, so a vehicle's seen time adds up
    // across the whole list.
    val vehiclesWithMinSeenMinutes = filledEvents.vehiclesWithMinSeenMinutes()

    return foundLostGroups.map { range ->
        val cluster = filledEvents.slice(range)
        val bundleWayPointStart = cluster.first()
        // A StopLost, or a Stop that is not equal to the start event, sets the end. Any other last
        // event, such as a one-event Stop range, leaves disappearTime and locationDisappear null.
        val bundleWayPointEnd = cluster.last().let {
            when (it.action) {
                Event.Action.StopLost -> it
                Event.Action.Stop -> if (it == bundleWayPointStart) null else it
                else -> null
            }
        }

        val startTime = bundleWayPointStart.datetime
        val startLocation = bundleWayPointStart.location
        // Stops come only from the range's first event. Grouping by parentId brings stops that
        // share a parent together, in first-seen order. Each stop uses id, else parentId, as its
        // id, and parentName, else name, as its name. parentId is dropped when it equals the id,
        // and distinctBy keeps the first stop for each id.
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
        // Vehicles from every event in the range are kept only if they passed the seen-time
        // threshold and have both a lineName and a direction. The first vehicle for each line and
        // direction pair supplies the line id.
        val lines = cluster.asSequence().mapNotNull { it.vehicleInfo }.flatten()
            .filter { vehicle -> vehiclesWithMinSeenMinutes.contains(vehicle) && vehicle.lineName != null && vehicle.direction != null }
            .distinctBy { it.lineName to it.direction }
            .map { Bundle.Line(line = it.lineName!!, direction = it.direction!!, id = it.id) }
            .toList()
        val endTime = bundleWayPointEnd?.datetime
        val endLocation = bundleWayPointEnd?.location
        val altitudeRange = cluster.minMaxAltitude()

        Bundle.WayPoint(
            appearTime = startTime,
            disappearTime = endTime,
            locationAppear = startLocation,
            locationDisappear = endLocation,
            minAltitude = altitudeRange.first,
            maxAltitude = altitudeRange.second,
            stops = stops,
            lines = lines,
        )
    }
}

/**
 * Tracks the smallest and largest estimatedHeight, starting from sentinel values. If no event has
 * a height, the sentinels stay untouched and both results are null, the same as for an empty list.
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
 * Each VehicleUpdate adds, for every vehicle of the previous update, the time since that update;
 * the last update is credited against the final event. A vehicle seen at 100 and 160 with a final
 * event at 250 gets 60 + 90 = 150, above 120.
 */
private fun List<Event>.vehiclesWithMinSeenMinutes(): Set<Event.VehicleInfo> =
    fold(mutableMapOf<Event.VehicleInfo, Double>() to null as Event?)
    { acc, event ->
        if (event.action == Event.Action.VehicleUpdate) {
            // Credits each vehicle of the previous VehicleUpdate with the absolute gap to this
            // one; the first update only becomes the previous one and adds nothing itself.
            acc.second?.let { previous ->
                previous.vehicleInfo?.forEach { v ->
                    val timeDiff = abs(previous.datetime.minus(event.datetime))
                    acc.first[v] = (acc.first[v] ?: 0.0) + timeDiff
                }
            }
            // Events that are not VehicleUpdate leave the pair unchanged. The tail step adds zero
            // when the latest update is itself the final event, and only totals above 2 * 60 are
            // kept.
            acc.first to event
        } else acc
    }.let { acc ->
        acc.first to last().let { last ->
            acc.second?.let { previous ->
                previous.vehicleInfo?.forEach { v ->
                    val timeDiff = abs(previous.datetime.minus(last.datetime))
                    acc.first[v] = (acc.first[v] ?: 0.0) + timeDiff
                }
            }
        }
    }.first.filterValues { it > 2 * 60 }.keys
