/*
 * Converts between DateTime and strings, using java.time on API 26 and later and SimpleDateFormat
 * below it. ISO 8601 parsing goes through dateTimeFromISO8601, which hands the string to one of
 * two private parsers and turns any exception into a logged null. The pattern-based parse and
 * format functions always work in UTC.
 */
package net.belteria.common.util

import android.os.Build
import androidx.annotation.RequiresApi
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging

private val logger: Logger = Logging.logger("DateTime")

/**
 * An empty string also ends here as null, because string.last() in either parser throws
 * NoSuchElementException.
 */
fun dateTimeFromISO8601(string: String): DateTime? = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        dateTimeFromISO8601JavaTime(string)
    } else {
        dateFromISO8601SimpleDateFormat(string)
    }
} catch (e: Throwable) {
    logger.error("dateTimeFromISO8601", e) { "Exception while trying to parse date from '$string'" }
    null
}

fun dateTimeToISO8601(dateTime: DateTime): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // ISO_INSTANT writes UTC with a trailing 'Z' and prints fractional seconds only when they
        // are nonzero. For example, 1.5 seconds since 1970 gives "1970-01-01T00:00:01.500Z".
        DateTimeFormatter.ISO_INSTANT.format(dateTime.toDate().toInstant())
    } else {
        // This pattern writes "+0000" rather than 'Z' and always includes milliseconds, e.g.
        // "1970-01-01T00:00:01.500+0000". Both parsers accept this form, through the "+0000" case
        // or the offset case.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        sdf.format(dateTime.toDate())
    }
}

/**
 * A string that doesn't match the pattern makes parse throw; the exception is logged and the
 * function returns null.
 */
fun dateTimeFromString(str: String, format: String): DateTime? {

    val sdf = SimpleDateFormat(format, Locale.US)
    sdf.timeZone = TimeZone.getTimeZone("UTC")

    return runCatching { sdf.parse(str)?.let { DateTime(it) } }.getOrElse {
        logger.error("dateTimeFromString", it) { "Could not parse date with format: $str $format" }
        null
    }
}

fun dateTimeToString(dateTime: DateTime, format: String): String {
    val sdf = SimpleDateFormat(format, Locale.US)
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    return sdf.format(dateTime.toDate())
}

/**
 * Renders the zone's offset in effect at the current moment as "+HHmm", e.g. "+0100", which
 * matches the 'Z' field of the parse pattern.
 */
private fun TimeZone.toZFormat(): String {
    val zoneFormat = SimpleDateFormat("Z", Locale.US)
    zoneFormat.timeZone = this
    return zoneFormat.format(Date())
}

@RequiresApi(26)
private fun dateTimeFromISO8601JavaTime(string: String): DateTime {
    val instant = when {
        // The cases are tried in order, so a trailing 'Z' wins before any offset search.
        string.last() == 'Z' -> Instant.parse(string)
        string.contains("+0000") -> Instant.parse(string.replace("+0000", "Z"))
        // A '+' or '-' after the 'T' starts an offset.
        string.indexOfAny(charArrayOf('+', '-'), string.indexOf('T')) > 0 -> OffsetDateTime.parse(string.replace(Regex("([+-]\\d{2})(\\d{2})$"), "\$1:\$2")).toInstant()
        else -> {
            // if there is really no timezone in the string
            // assume it is in the "current" timezone => convert to instant
            ZoneId.of(TimeZone.getDefault().id).let { zoneId ->
                LocalDateTime.parse(string).atZone(zoneId).toInstant()
            }
        }
    }

    // toEpochMilli truncates, so digits below one millisecond are lost.
    return DateTime(instant.toEpochMilli().toDouble() / 1000)
}

/**
 * Reduces every input to the single form yyyy-MM-dd'T'HH:mm:ss.SSSZ. For example,
 * "2021-03-04T05:06:07.89+02:00" splits into "2021-03-04T05:06:07.89" and "+0200", then becomes
 * "2021-03-04T05:06:07.000+0200".
 */
private fun dateFromISO8601SimpleDateFormat(string: String): DateTime? {
    val stringSuffix: String
    val dateTimePart: String
    // A '+' or '-' after the 'T' starts an offset.
    val offset = string.indexOfAny(charArrayOf('+', '-'), string.indexOf('T'))
    when {
        // "...Z" drops the 'Z' and uses "+0000" in its place.
        string.last() == 'Z' -> {
            dateTimePart = string.dropLast(1)
            stringSuffix = "+0000"
        }
        offset > 0 -> {
            dateTimePart = string.substring(0, offset)
            // "+02:00" becomes "+0200" (and "-05:00" "-0500"), the only offset form the pattern parses.
            stringSuffix = string.substring(offset).replace(":", "")
        }
        else -> {
            dateTimePart = string
            // assume system timezone
            stringSuffix = TimeZone.getDefault().toZFormat()
        }
    }

    // ".000" patch
    // any fractional seconds are replaced by ".000"
    val normalized = if (dateTimePart.indexOf('.') == -1) {
        "$dateTimePart.000$stringSuffix"
    } else {
        dateTimePart.substringBefore('.') + ".000" + stringSuffix
    }

    // Every normalized string ends with an explicit offset, so that offset decides the instant and
    // the UTC zone set below does not.
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    // A mismatch throws ParseException rather than returning null; dateTimeFromISO8601 catches it.
    return formatter.parse(normalized)?.let { DateTime(it) }
}
