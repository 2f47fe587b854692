/*
 * Builds a log message that renders the entitlement list only when the logger invokes it.
 */
package net.belteria.ticketing.validator

import net.belteria.ticketing.data.personalization.TicketEntitlement

internal class TicketEntitlementsLog(
    private val ticketEntitlements: List<TicketEntitlement>,
) : () -> Any? {

    override fun invoke(): Any = "Ticket entitlements: $ticketEntitlements"
}
