/*
 * Shifts a DateTime by whole days and encodes a DateTime as JSON with the shared ticketing parser.
 */
package net.belteria.ticketing.extension

import net.belteria.common.util.DateTime
import net.belteria.ticketing.jsonTicketingParser

fun DateTime.add(days: Int = 0): DateTime {
    // Each day counts as 86400 seconds, and a negative days value moves the time back; for
    // example, add(2) adds 172800 seconds.
    return DateTime(this.secondsSince1970 + 86400 * days)
}

fun DateTime.toJson() : String {
   return jsonTicketingParser.encodeToString(DateTime.serializer(), this)
}
