/*
 * Function object returning the fixed label for the cancelCheckIn(callback:) call.
 */
package net.belteria.cibo

internal object CancelCheckInLog : () -> Any {

    override fun invoke() = "cancelCheckIn(callback:)"

}
