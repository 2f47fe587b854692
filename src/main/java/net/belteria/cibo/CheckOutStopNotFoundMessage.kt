/*
 * Check-out counterpart of the stop-not-found message, taking the Stop directly and formatting the
 * coordinate through its string form.
 */
package net.belteria.cibo

import net.belteria.common.geo.Coordinate

internal class CheckOutStopNotFoundMessage(
    private val stop: Stop,
    private val coord: Coordinate,
) : () -> String {

    override fun invoke() =
        "Could not find stop ${stop.globalId} near specified coordinate $coord"
}
