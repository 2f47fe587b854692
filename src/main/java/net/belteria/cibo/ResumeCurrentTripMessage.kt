package net.belteria.cibo

/**
 * Returns a fixed label naming the resumeCurrentTrip call, which has no arguments.
 */
internal fun resumeCurrentTripMessage() = "resumeCurrentTrip()"
