package net.belteria.cibo

/**
 * Returns a fixed status text that is identical on every call, since it takes no arguments.
 */
internal fun resumeCurrentTripAlreadyRunningMessage() = "already running"
