/*
 * Routes DateTime formatting and parsing to the ISO 8601 functions in DateTimeImpl.
 */
package net.belteria.common.util

object ISO8601Formatter {
    fun format(dateTime: DateTime): String {
        return dateTimeToISO8601(dateTime)
    }

    fun parse(str: String): DateTime? {
        return dateTimeFromISO8601(str)
    }
}
