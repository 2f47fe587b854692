package net.belteria.cibo

/**
 * Lambda yields the signature of the server time difference call.
 */
private val GetServerTimeDifferenceName = {"getServerTimeDifference(callback:)"}
