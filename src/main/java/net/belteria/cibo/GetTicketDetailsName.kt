/*
 * A lambda that returns the ticket details call signature as a string.
 */
package net.belteria.cibo

internal val GetTicketDetailsName = {"getTicketDetails(ticketId:callback:)"}
