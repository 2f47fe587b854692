/*
 * Returns the fixed label naming the checkIn(withData:) call when invoked.
 */
package net.belteria.cibo

internal object CheckInWithDataLog : () -> Any {

    override fun invoke() = "checkIn(withData:)"
}
