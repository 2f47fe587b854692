/*
 * A lambda that returns the current-ticket call signature each time it is invoked.
 */
package net.belteria.cibo

internal val GetCurrentTicketName = { "getCurrentTicket()" }
