package net.belteria.tracking

import net.belteria.common.util.DateTime

/**
 * Event times are instants, and the zone only matters when they are shown, so the time is kept
 * as it is.
 */
internal fun inZone(dateTime: DateTime): DateTime = dateTime

/**
 * A number of seconds as DateTime arithmetic takes it.
 */
internal fun Int.seconds(): Int = this

/**
 * toInt keeps the low 32 bits, so a count beyond Int.MAX_VALUE wraps to a wrong number.
 */
internal fun Long.seconds(): Int = toInt()
