/*
 * Pairs an optional response with its decoded data and derives a single BelteriaError from them
 * once, at construction. A client or server error status on the response takes priority. Without
 * one, the result's own throwable, then an error carried by KtorResponse data, then the response's
 * throwable are tried in turn. Throwables become error codes by matching their text first and
 * their type last.
 */
package net.belteria.common.http.data

import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.error.BelteriaError
import net.belteria.common.http.NotConnectedToInternetException
import net.belteria.common.http.SocketTimeoutException
import net.belteria.common.http.base.KtorResponse
import net.belteria.common.http.base.ResponseError
import net.belteria.common.logger.Logging

data class BelteriaHttpResult<ResultType>(
        val response: BelteriaHttpResponse? = null,
        val data: ResultType? = null,
        private val throwable: Throwable? = null
) {

    private val logger = Logging.logger("BelteriaHttpResult")

    /**
     * Computed once when the object is built, and a copy recomputes it. A status whose
     * isClientError or isServerError is true gives CommonError with its code and message (empty
     * when the message is null). Any other status, or no status, yields null here and falls
     * through to the run block.
     */
    val error: BelteriaError? = response?.let {
        response.statusCode?.takeIf { statusCode ->
            statusCode.isClientError || statusCode.isServerError
        }?.run {
            CommonError(this.code, this.message ?: "")
        }
    } ?: run {
        // Logged only; the same throwable still becomes the error in the when below.
        if (throwable != null) {
            logger.debug(throwable) { "Result has throwable: $throwable" }
        }
        // Only data that is a KtorResponse can carry a body error; null data or any other type
        // gives null.
        val ktorError: ResponseError? = (data as? KtorResponse)?.error
        if (ktorError != null) {
            logger.debug { "Result has error: $ktorError" }
        }
        // Own throwable first, then the response body's error, then the response's throwable
        when {
            throwable != null -> CommonError(throwableToErrorCode(throwable), throwable.message ?: "")
            ktorError != null -> ktorError.toCommonError()
            response?.throwable != null -> CommonError(
                    throwableToErrorCode(response.throwable),
                    response.throwable?.message ?: ""
            )
            else -> null
        }
    }

    /**
     * Text is matched before type, so any throwable whose string names a known JVM or NSURL error
     * is recognised. A null argument becomes the text "null" and ends as InternalError.
     */
    private fun throwableToErrorCode(t: Throwable?): Int {
        val string = "$t"
        return when {
            string.contains("java.net.UnknownHostException") -> CommonErrorCodes.NoInternetConnection.code
            string.contains("java.net.SocketTimeoutException") -> CommonErrorCodes.RequestTimeOut.code
            // Any text still naming IOException counts as no connection; this test comes after the
            // specific timeout check.
            string.contains("java.io.IOException") -> CommonErrorCodes.NoInternetConnection.code
            string.contains("NSURLErrorTimedOut") -> CommonErrorCodes.RequestTimeOut.code
            string.contains("NSURLErrorNotConnectedToInternet") -> CommonErrorCodes.NoInternetConnection.code
            // Other NSURL domain errors fall back to no connection, after the timeout and
            // not-connected cases.
            string.contains("NSURLErrorDomain") -> CommonErrorCodes.NoInternetConnection.code
            // These project exception types are reached only when the text matched none of the
            // checks above.
            t is SocketTimeoutException -> CommonErrorCodes.RequestTimeOut.code
            t is NotConnectedToInternetException -> CommonErrorCodes.NoInternetConnection.code
            else -> CommonErrorCodes.InternalError.code
        }
    }
}
