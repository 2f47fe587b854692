/*
 * Returns a constant call-signature string for checkOut with a stop and a check-out type.
 */
package net.belteria.cibo

internal object CheckOutStopTypeSignature : Function0<String> {
    override fun invoke() = "checkOut(stop:,checkOutType:)"
}
