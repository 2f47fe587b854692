package net.belteria.cibo

/**
 * Returns a fixed label naming sendCheckInConfirmed with its tripId and accessToken argument
 * labels.
 */
internal fun sendCheckInConfirmedMessage()= "sendCheckInConfirmed(tripId:,accessToken:)"
