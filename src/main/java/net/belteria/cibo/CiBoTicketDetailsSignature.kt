/*
 * Returns a constant call-signature string for getCiBoTicketDetails, built only when invoked.
 */
package net.belteria.cibo

internal object CiBoTicketDetailsSignature : Function0<String> {
    override fun invoke() = "getCiBoTicketDetails(ticketOrderID:callback:)"
}
