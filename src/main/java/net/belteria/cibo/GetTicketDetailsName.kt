package net.belteria.cibo

/**
 * Lambda yields the labelled signature of the ticket details call.
 */
private val GetTicketDetailsName = {"getTicketDetails(ticketId:callback:)"}
