/*
 * Returns the fixed label naming the checkOut() call when invoked.
 */
package net.belteria.cibo

internal object CheckOutCallLog : () -> String {

    override fun invoke() = "checkOut()"

}
