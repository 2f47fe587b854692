/*
 * Wraps the outcome of one Ktor call (raw response, parsed data, optional throwable) and reduces
 * it to a single CommonError, or null on success.
 */
package net.belteria.common.http.base

import io.ktor.client.statement.HttpResponse
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.http.NotConnectedToInternetException
import net.belteria.common.http.SocketTimeoutException
import net.belteria.common.logger.Logging

data class ResultKtor<ResponseType>(val response: HttpResponse?, val data: ResponseType?, val throwable: Throwable? = null) {

    private val logger = Logging.logger("Result")

    /**
     * Priority order: an HTTP status from 400 to 599 wins and returns with an empty message,
     * before any logging. Otherwise a throwable beats an error carried in the data. For example,
     * status 404 together with a timeout throwable yields code 404.
     */
    fun error(): CommonError? {
        // check for response with code http 4XX or 5XX
        if (response?.status != null && (response.status.value in 400..499 || response.status.value in 500..599)) {
            return CommonError(
                code = response.status.value,
                message = ""
            )
        }

        // check for throwable
        if (throwable !=null) {
            logger.debug(throwable) { "Result has throwable: $throwable" }
        }

        // check for error in response
        val error = (data as? KtorResponse)?.error
        if (error!=null) {
            logger.debug {"Result has error: $error" }
        }

        return when {
            throwable != null -> { // map throwable to commonError
                CommonError(
                    code = throwableToErrorCode(),
                    message = throwable.message ?: ""
                )
            }
            error != null -> { // map error from response to commonError
                error.toCommonError()
            }
            else -> { // success no commonError
                null
            }
        }
    }

    /**
     * Any throwable type not listed here maps to InternalError.
     */
    private fun throwableToErrorCode(): Int {
        return when (throwable) {
            is SocketTimeoutException -> CommonErrorCodes.RequestTimeOut.code
            is NotConnectedToInternetException -> CommonErrorCodes.NoInternetConnection.code
            else -> CommonErrorCodes.InternalError.code
        }
    }
}
