/*
 * A lambda that returns the from/to ticket query signature as a fixed string.
 */
package net.belteria.cibo

internal val GetMyTicketsFromToName = {"getMyTickets(from:to:callback:index:maxNumber:callback:)"}
