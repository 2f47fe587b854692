/*
 * Names a stop outside the area of validity from the stop info captured at construction.
 */
package net.belteria.cibo

import net.belteria.tracking.Event

internal class StopOutsideValidityMessage(
    private val checkInStop: Event.StopInfo
) : () -> String {

    /**
     * Name falls back to parentName when null; the id shown prefers parentId and falls back to id.
     */
    override fun invoke() =
        "Stop ${checkInStop.name ?: checkInStop.parentName} (${checkInStop.parentId ?: checkInStop.id}) is not with in the area of validity."
}
