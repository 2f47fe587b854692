/*
 * Returns the checkOut(stop:,checkOutPayload:) label; the type is nullable, but the value is never
 * null.
 */
package net.belteria.cibo

internal object CheckOutLog : () -> Any? {

    override operator fun invoke() = "checkOut(stop:,checkOutPayload:)"

}
