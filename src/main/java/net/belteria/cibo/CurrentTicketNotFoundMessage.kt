/*
 * Returns a constant log message for when no current ticket is found.
 */
package net.belteria.cibo

internal object CurrentTicketNotFoundMessage : Function0<String> {
    override fun invoke() = "current ticket not found"
}
