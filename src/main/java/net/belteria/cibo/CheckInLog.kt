/*
 * Function object returning the fixed label for the checkIn() call.
 */
package net.belteria.cibo

internal object CheckInLog : () -> Any {

    override fun invoke() = "checkIn()"
}
