package net.belteria.cibo

/**
 * Returns a fixed label naming the setAccessToken call, which has no arguments.
 */
internal fun setAccessTokenMessage()="setAccessToken()"
