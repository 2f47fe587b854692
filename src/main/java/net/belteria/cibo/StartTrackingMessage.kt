package net.belteria.cibo

/**
 * Returns a fixed label naming the startTracking call, which has no arguments.
 */
internal fun startTrackingMessage() = "startTracking()"
