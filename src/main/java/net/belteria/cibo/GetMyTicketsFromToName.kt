package net.belteria.cibo

/**
 * Lambda yields the labelled signature for the ranged, paged ticket lookup.
 */
private val GetMyTicketsFromToName = {"getMyTickets(from:to:callback:index:maxNumber:callback:)"}
