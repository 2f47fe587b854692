/*
 * Returns fixed text stating that a new checkIn is dismissed while one is running.
 */
package net.belteria.cibo

internal object RunningCheckInDetectedMessage : () -> Any {

    override fun invoke() = "Detected running checkIn request. Dismissing new checkIn request."
}
