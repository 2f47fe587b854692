/*
 * Returns a constant call-signature string for checkOut, built only when invoked.
 */
package net.belteria.cibo

internal object CheckOutSignature : Function0<String> {
    override fun invoke() = "checkOut()"
}
