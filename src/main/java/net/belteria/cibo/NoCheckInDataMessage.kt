/*
 * Function object returning the fixed text stating that no CheckInData was found.
 */
package net.belteria.cibo

internal object NoCheckInDataMessage : () -> String {

    override fun invoke() = "No CheckInData found"
}
