/*
 * Base class for typed HTTP calls. A subclass supplies the method, endpoint, headers and
 * serializers, and run or runBlocking builds the URL, encodes the optional payload as JSON, sends
 * it through HTTPClient and decodes the body into ResponseType. Every outcome, including caught
 * exceptions, comes back as a Result holding the raw response, the parsed data and any throwable.
 * Result.error() turns those into one CommonError. The logger is created lazily from logTag, so it
 * is first built when a request method runs rather than during construction.
 */
package net.belteria.common.http.base

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.http.HTTPClient
import net.belteria.common.http.HTTPHeaders
import net.belteria.common.http.HTTPMethod
import net.belteria.common.http.HTTPRequest
import net.belteria.common.http.HTTPResponse
import net.belteria.common.http.NotConnectedToInternetException
import net.belteria.common.http.SocketTimeoutException
import net.belteria.common.logger.Logging
import net.belteria.common.util.jsonNonstrict

@Suppress("EXPERIMENTAL_API_USAGE")
abstract class Request<PayloadType, ResponseType>(protected val payload: PayloadType? = null) {

    interface Response {
        val error: ResponseError?
    }

    data class Result<ResponseType>(
        val response: HTTPResponse?,
        val data: ResponseType?,
        val throwable: Throwable? = null
    ) {
        private val logger = Logging.logger("Result")

        /**
         * Checks in a fixed order: a 4xx or 5xx status wins, then a caught throwable, then the
         * error field of parsed data that implements Response. For example, a 404 response yields
         * CommonError(404, status message) even when a throwable or data error is also present;
         * null means none of the three applied.
         */
        fun error(): CommonError? {
            if (response != null && (response.statusCode.isClientError || response.statusCode.isServerError)) {
                return CommonError(response.statusCode.code, response.statusCode.message ?: "")
            }
            if (throwable != null) {
                logger.debug { "Result has throwable: $throwable" }
            }

            val error = (data as? Response)?.error?.also {
                logger.debug { "Result has error: $it" }
            }

            return throwable?.let { CommonError(throwableToErrorCode(), it.message ?: "") } ?: error?.toCommonError()
        }

        /**
         * Only the two connectivity exception types get specific codes; every other throwable
         * becomes InternalError.
         */
        private fun throwableToErrorCode(): Int {
            return when (throwable) {
                is SocketTimeoutException -> {
                    CommonErrorCodes.RequestTimeOut.code
                }
                is NotConnectedToInternetException -> {
                    CommonErrorCodes.NoInternetConnection.code
                }
                else -> CommonErrorCodes.InternalError.code
            }

        }
    }

    protected abstract val httpMethod: HTTPMethod
    protected abstract val httpHeaderContentType: String
    protected abstract val logTag: String
    protected abstract val endPoint: String

    /**
     * Declared with in-variance so a serializer for a supertype of PayloadType can encode the
     * payload.
     */
    protected abstract val payloadSerializer: KSerializer<in PayloadType>?
    protected abstract val responseSerializer: KSerializer<ResponseType>?

    protected val logger by lazy { Logging.logger(logTag) }

    /**
     * Read only when the HTTPRequest is built, so a change must happen before run or runBlocking.
     */
    protected var timeoutInSeconds = 30

    protected open val requestContentType = "application/json"

    /**
     * Create a payload
     * The payload will be set as the request body
     */
    protected open fun payload(): String? =
            if (payload == null) {
                null
            } else {
                val serializer = payloadSerializer
                if (serializer == null) {
                    logger.error { "Payload: No serializer set!" }
                    null
                } else {
                    // With encodeDefaults off, properties still equal to their default values are
                    // left out of the body.
                    Json { encodeDefaults = false }.encodeToString(serializer, payload)
                }
            }

    private fun request(url: String, body: String?, accessToken: String) = HTTPRequest(
            url,
            method = httpMethod,
            body = body?.encodeToByteArray(),
            timeoutSeconds = timeoutInSeconds
    ).also {
        if (httpHeaderContentType.isNotEmpty()) {
            it.headers[HTTPHeaders.contentType] = httpHeaderContentType
        }
        // The Content-Type set here overwrites httpHeaderContentType from the step above, so
        // authenticated requests always send requestContentType.
        if (accessToken.isNotEmpty()) {
            it.headers[HTTPHeaders.authorization] = "Bearer $accessToken"
            it.headers[HTTPHeaders.contentType] = requestContentType
        }
    }


    protected open fun parse(httpResponse: HTTPResponse): ResponseType? {
        val responseBodyToParse: String

        logger.trace { "Response: $httpResponse" }

        // A response without a body yields null data rather than an error.
        val body = httpResponse.body ?: return null

        responseBodyToParse = try {
            body.decodeToString()
        } catch (e : Throwable){
            logger.error { "Could not convert body to json string! $body" }
            throw e
        }

        val serializer = responseSerializer
        if (serializer == null) {
            logger.error { "No responseSerializer set!" }
            return null
        }

        try {
            logger.debug { "Response: $responseBodyToParse" }
            // Whitespace-only bodies also yield null data instead of a decoding failure.
            if (responseBodyToParse.trim().isEmpty()) return null

            val response = jsonNonstrict.decodeFromString(serializer, responseBodyToParse.trim())
            // Decoding errors are logged and rethrown so the caller's catch turns them into a
            // Result with a throwable.
            return onResponseLoaded(response)
        }catch (e: Throwable){
            logger.error(e) { "Exception while parsing response. $httpResponse" }
            throw e
        }
    }

    protected open fun onResponseLoaded(response: ResponseType) = response

    protected open fun requestURL(baseUrl: String): String {
        // Slashes are trimmed from both ends of baseUrl but not from endPoint; baseUrl "/api/v1/"
        // with endPoint "users" gives "api/v1/users".
        return "${baseUrl.trim('/')}/${endPoint}"
    }

    suspend fun run(baseUrl: String = "", accessToken: String = "", fullUrl: String = ""): Result<ResponseType> {
        // A non-blank fullUrl bypasses requestURL entirely; with all defaults the URL becomes "/"
        // followed by endPoint.
        var url = fullUrl
        if (url.isBlank()) url = requestURL(baseUrl)
        val body = payload()
        logger.debug { "Run - url: $url, accessToken: ${if (accessToken.isEmpty()) "" else "***"}" }
        if (body != null) {
            logger.debug { "$body" }
        }
        val request = request(url, body, accessToken)

        // Transport failures return early with no response, so error() maps the throwable to a
        // code.
        val response = try {
            HTTPClient().runAsync(request)
        } catch (e: Throwable) {
            logger.error(e) { "Exception while running the request $request" }
            return Result(null, null, e)
        }

        return try {
            // Unsuccessful statuses are not parsed, leaving data null and letting error() report
            // the status code.
            if (!response.statusCode.isSuccessful) {
                logger.error { "Exception while running the request $request and error: $response" }
                Result(response, null)
            } else {
                Result(response, parse(response))
            }
        } catch (e: Throwable) {
            logger.error(e) { "Exception while running the request $request" }
            // A parsing exception discards the received response, so error() reports the
            // throwable, not the status.
            Result(null, null, e)
        }
    }

    /**
     * Unlike run, there is no fullUrl option and the body is parsed whatever the status; the
     * response is kept, so error() still reports a 4xx or 5xx status.
     */
    fun runBlocking(baseUrl: String, accessToken: String = ""): Result<ResponseType> {
        val url = requestURL(baseUrl)
        val body = payload()
        logger.debug { "Run - url: $url, accessToken: ${if (accessToken.isEmpty()) "" else "***"}" }
        if (body != null) logger.debug { body }

        val request = request(url, body, accessToken)
        return try {
            val response = HTTPClient().runSync(request)
            Result(response, parse(response))
        } catch (e: Throwable) {
            logger.error(e) { "Exception while running the request $request" }
            Result(null, null, e)
        }
    }
}
