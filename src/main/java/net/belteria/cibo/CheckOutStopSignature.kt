/*
 * Returns a constant call-signature string for checkOut with a stop argument.
 */
package net.belteria.cibo

internal object CheckOutStopSignature : Function0<String> {
    override fun invoke() = "checkOut(stop:)"
}
