package net.belteria.cibo.util

import net.belteria.cibo.configuration.Configuration
import net.belteria.common.http.HTTPResponse
import net.belteria.common.util.DateTime
import net.belteria.common.util.DateTimeFormatter

/**
 * @return The server time using the time calculated using
 * [timeDifference].
 */
fun Configuration.currentTime(): DateTime {
    // A null difference means the local clock is used unchanged.
    val difference = timeDifference ?: 0
    return DateTime().plus(difference)
}

/**
 * @return The time difference calculated from the `DATE` header
 * or `null` if there is no such header or it cannot be parsed.
 */
fun HTTPResponse.timeDifference(): Int? {
    val dateString = this.headers["Date"]?.firstOrNull() ?: return null
    // Matches the RFC 1123 form of the HTTP Date header.
    val format = "EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz"
    val jsonDate = DateTimeFormatter.parse(
        dateString,
        format
    ) ?: return null

    // Positive when the server clock is ahead of the local response time; the value is narrowed to
    // Int, in the units of DateTime subtraction.
    val timeDifference = jsonDate - this.responseTime
    return timeDifference.toInt()
}
