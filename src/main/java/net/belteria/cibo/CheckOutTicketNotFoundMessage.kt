/*
 * Returns a constant log message for when check-out finds no current ticket.
 */
package net.belteria.cibo

internal object CheckOutTicketNotFoundMessage : Function0<String> {
    override fun invoke() = "checkOut: current ticket not found"
}
