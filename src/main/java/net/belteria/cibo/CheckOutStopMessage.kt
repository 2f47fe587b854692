/*
 * Formats a log message, only when invoked, that names the stop used for check-out.
 */
package net.belteria.cibo

internal class CheckOutStopMessage(
    private val checkOutStop: Stop
) : Function0<String> {
    override fun invoke() = "CheckOut at last stop_found: $checkOutStop"
}
