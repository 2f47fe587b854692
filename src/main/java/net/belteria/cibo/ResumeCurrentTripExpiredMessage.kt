package net.belteria.cibo

/**
 * Returns a fixed text reporting an expired access token, the same on every call.
 */
internal fun resumeCurrentTripExpiredMessage() = "AccessToken expired"
