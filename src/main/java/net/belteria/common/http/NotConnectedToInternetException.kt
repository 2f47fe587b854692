package net.belteria.common.http

/**
 * Also thrown for any IOException other than timeouts, not only host lookup failures.
 */
class NotConnectedToInternetException(
  val request: HTTPRequest,
  cause: Throwable? = null,
) : Exception(cause)
