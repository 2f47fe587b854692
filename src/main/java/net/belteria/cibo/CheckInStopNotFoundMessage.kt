/*
 * Formats, only when invoked, a message with the check-in stop's global id and the searched
 * coordinate's string form.
 */
package net.belteria.cibo

import net.belteria.common.geo.Coordinate

internal class CheckInStopNotFoundMessage(
    private val withData: CheckInData,
    private val coord: Coordinate,
) : () -> String {

    override fun invoke() =
        "Could not find stop ${withData.stop.globalId} near specified coordinate $coord"

}
