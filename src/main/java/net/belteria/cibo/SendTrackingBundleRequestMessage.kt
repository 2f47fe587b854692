package net.belteria.cibo

/**
 * Returns a fixed label naming sendTrackingBundleRequest with its infos and isCheckOut argument
 * labels.
 */
internal fun sendTrackingBundleRequestMessage()="sendTrackingBundleRequest(infos:,isCheckOut:)"
