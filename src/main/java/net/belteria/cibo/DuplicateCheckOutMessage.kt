/*
 * Returns a constant log message for a new check-out that is dismissed because another one is
 * running.
 */
package net.belteria.cibo

internal object DuplicateCheckOutMessage : Function0<String> {
    override fun invoke() = "Detected running checkOut request. Dismissing new checkOut request."
}
