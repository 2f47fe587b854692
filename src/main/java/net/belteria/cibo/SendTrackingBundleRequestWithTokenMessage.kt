package net.belteria.cibo

/**
 * Returns a fixed label naming sendTrackingBundleRequest with its infos, accessToken and
 * isCheckout argument labels.
 */
internal fun sendTrackingBundleRequestWithTokenMessage()= "sendTrackingBundleRequest(infos:,accessToken:,isCheckout:)"
