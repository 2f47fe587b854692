/*
 * Returns a constant call-signature string for getCurrentCheckInData, built only when invoked.
 */
package net.belteria.cibo

internal object CurrentCheckInDataSignature : Function0<String> {
    override fun invoke() = "getCurrentCheckInData()"
}
