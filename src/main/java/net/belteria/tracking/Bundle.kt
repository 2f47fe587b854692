package net.belteria.tracking

import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.jsonNonstrict
import net.belteria.common.util.concurrent.freeze

/**
 * Represents the interchange format.
 */
@Serializable
data class Bundle(
    val tripId: String? = null,
    @Required
    val format: String? = "2",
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
        // The send time is the moment this object is created.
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
         * Merges two way points into one that spans both. Both inputs must have non-null stops and
         * lines, or the !! below throws. If either appearTime is null, the receiver is taken as
         * the earlier point.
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
         * Two sightings of the same beacon are equal whatever their datetime, so sets and distinct
         * keep one entry per uuid, major and minor.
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

        /**
         * The hash uses exactly the fields compared in equals. For example, uuid hash h, major 1
         * and minor 2 give 31 * (31 * h + 1) + 2.
         */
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
        // Returns null for null input or for text that cannot be decoded. The failure is logged,
        // not thrown.
        fun fromJson(json: String?): Bundle?
        {
            json ?: return null

            return try
            {
                // The result is frozen before it is returned to the caller.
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
