package net.belteria.common.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.Serializable

/**
 * A point in time, held as seconds since 1970-01-01T00:00:00Z. Its JSON form is ISO 8601; year,
 * month (1 to 12), day, hour and minute are read in the device's time zone.
 */
@Serializable(with = ISO8601DateTimeSerializer::class)
class DateTime(val secondsSince1970: Double) : Comparable<DateTime> {

    /**
     * Now.
     */
    constructor() : this(System.currentTimeMillis() / 1000.0)

    constructor(date: Date) : this(date.time / 1000.0)

    /**
     * Milliseconds since 1970.
     */
    constructor(milliseconds: Long) : this(milliseconds / 1000.0)

    constructor(year: Int, month: Int, day: Int, hour: Int, minute: Int) : this(
        Calendar.getInstance().run {
            clear()
            set(year, month - 1, day, hour, minute)
            timeInMillis / 1000.0
        }
    )

    /**
     * Today at the given hour and minute.
     */
    constructor(hour: Int, minute: Int) : this(
        Calendar.getInstance().run {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            timeInMillis / 1000.0
        }
    )

    private val calendar: Calendar get() = Calendar.getInstance().apply { time = toDate() }

    val year: Int get() = calendar.get(Calendar.YEAR)
    val month: Int get() = calendar.get(Calendar.MONTH) + 1
    val day: Int get() = calendar.get(Calendar.DAY_OF_MONTH)
    val hour: Int get() = calendar.get(Calendar.HOUR_OF_DAY)
    val minute: Int get() = calendar.get(Calendar.MINUTE)

    fun toDate(): Date = Date(toEpochMilliseconds())

    fun toEpochMilliseconds(): Long = Math.round(secondsSince1970 * 1000)

    fun toEpochSeconds(): Long = toEpochMilliseconds() / 1000

    /**
     * Formats with a SimpleDateFormat pattern, in UTC as dateTimeToString does.
     */
    fun format(format: String): String = dateTimeToString(this, format)

    fun format(language: String, format: String): String =
        SimpleDateFormat(format, Locale(language)).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(toDate())

    /**
     * EFA date "yyyyMMdd" in the time zone tz.
     */
    fun date(tz: String = TimeZone.getDefault().id): String = formatIn("yyyyMMdd", tz)

    /**
     * EFA time "HHmm" in the time zone tz.
     */
    fun time(tz: String = TimeZone.getDefault().id): String = formatIn("HHmm", tz)

    private fun formatIn(format: String, tz: String): String =
        SimpleDateFormat(format, Locale.US).apply { timeZone = TimeZone.getTimeZone(tz) }.format(toDate())

    fun secondsSinceNow(): Double = DateTime() - this

    operator fun plus(seconds: Int): DateTime = DateTime(secondsSince1970 + seconds)
    operator fun plus(seconds: Long): DateTime = DateTime(secondsSince1970 + seconds)
    operator fun minus(seconds: Int): DateTime = DateTime(secondsSince1970 - seconds)

    /**
     * Seconds from other to this.
     */
    operator fun minus(other: DateTime): Double = secondsSince1970 - other.secondsSince1970

    override fun compareTo(other: DateTime): Int = secondsSince1970.compareTo(other.secondsSince1970)

    override fun equals(other: Any?): Boolean = other is DateTime && secondsSince1970 == other.secondsSince1970

    override fun hashCode(): Int = secondsSince1970.hashCode()

    override fun toString(): String = ISO8601Formatter.format(this)

    companion object {
        /**
         * Whole seconds from and to between, e.g. a server time ahead of the local one gives a
         * positive value.
         */
        fun DifferenceInSeconds(between: DateTime, and: DateTime): Int = (between - and).toInt()
    }
}

/**
 * Returns null for any string ISO8601Formatter cannot parse.
 */
fun String.parseIso8601(): DateTime? {
    return ISO8601Formatter.parse(this)
}
