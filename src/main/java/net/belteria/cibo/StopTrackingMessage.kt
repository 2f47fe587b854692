package net.belteria.cibo

/**
 * Returns a fixed label naming the stopTracking call, which has no arguments.
 */
internal fun stopTrackingMessage() = "stopTracking()"
