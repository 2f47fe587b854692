package net.belteria.cibo

/**
 * Returns a fixed login failure text, the same on every call.
 */
internal fun setAccessTokenLoginFailedMessage()="Login failed"
