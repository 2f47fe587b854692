package net.belteria.cibo

/**
 * Returns a fixed label naming sendCheckInRequest with its payload and accessToken argument
 * labels.
 */
internal fun sendCheckInRequestMessage() = "sendCheckInRequest(payload:,accessToken:)"
