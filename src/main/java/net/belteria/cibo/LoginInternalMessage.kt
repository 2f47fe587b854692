package net.belteria.cibo

/**
 * Returns a fixed label naming loginInternal with its two argument labels and no values.
 */
internal fun loginInternalMessage()= "loginInternal(accessToken:,expiresIn:)"
