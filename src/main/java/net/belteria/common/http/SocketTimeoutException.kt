/*
 * Exception that keeps the HTTPRequest it concerns, plus an optional cause.
 */
package net.belteria.common.http

class SocketTimeoutException(val request: HTTPRequest, cause: Throwable? = null) : Exception(cause)
