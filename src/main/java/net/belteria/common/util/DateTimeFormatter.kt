package net.belteria.common.util

object DateTimeFormatter {
    /**
     * Parses str with a SimpleDateFormat pattern; null if it does not match.
     */
    fun parse(str: String, format: String): DateTime? = dateTimeFromString(str, format)
}

fun parseIso8601(str: String): DateTime? = str.parseIso8601()
