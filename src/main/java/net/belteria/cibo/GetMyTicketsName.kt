/*
 * A lambda that returns the order-window ticket query signature as plain text.
 */
package net.belteria.cibo

internal val GetMyTicketsName = {"getMyTickets(orderWindowId:callback:)"}
