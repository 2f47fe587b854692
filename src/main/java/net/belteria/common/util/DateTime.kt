package net.belteria.common.util

/**
 * Returns null for any string ISO8601Formatter cannot parse.
 */
fun String.parseIso8601(): DateTime? {
    return ISO8601Formatter.parse(this)
}
