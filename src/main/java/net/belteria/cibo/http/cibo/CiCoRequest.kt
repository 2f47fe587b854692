/*
 * Sends one JSON HTTP request and turns the outcome into a `Result`; subclasses supply the
 * endpoint, HTTP method, log tag and serializers. `run` adds the bearer token to the shared
 * `httpHeaders` map, builds the URL, encodes the optional payload and sends the request. It stores
 * the server clock offset on the main dispatcher and then checks the status code, parsing the body
 * only when the status maps to no error. `Result.error` later turns a thrown exception, a status
 * error or an error inside the parsed body into one `Error`.
 */
package net.belteria.cibo.http.cibo

import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.toError
import net.belteria.cibo.util.ErrorException
import net.belteria.cibo.util.ErrorLocation
import net.belteria.cibo.util.i18n
import net.belteria.cibo.util.timeDifference
import net.belteria.common.http.HTTPClient
import net.belteria.common.http.HTTPHeaders
import net.belteria.common.http.HTTPMethod
import net.belteria.common.http.HTTPRequest
import net.belteria.common.http.HTTPResponse
import net.belteria.common.http.NotConnectedToInternetException
import net.belteria.common.http.SocketTimeoutException
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.jsonNonstrict
import net.belteria.common.util.concurrent.mainDispatcher

/**
 * A null `payload` means the request is sent without a body.
 */
abstract class CiCoRequest<PayloadType, ResponseType : CiCoRequest.Response>(
    private val payload: PayloadType? = null
) {

    interface Response {
        val error: ResponseError?
    }

    protected abstract val endPoint: String
    protected abstract val httpMethod: HTTPMethod

    protected abstract val logTag: String
    /**
     * Lazy, so the abstract `logTag` is read on first use and not while the base class is still
     * being constructed.
     */
    protected val logger: Logger by lazy { Logging.logger(logTag) }

    protected abstract val payloadSerializer: KSerializer<PayloadType>?
    protected abstract val responseSerializer: KSerializer<ResponseType>?
    protected open fun onResponseLoaded(response: ResponseType): ResponseType = response

    /**
     * This map is shared by every `run` call on this instance, and `run` writes the authorization
     * entry into it, so the last token set stays in the map.
     */
    val httpHeaders = mutableMapOf(
        HTTPHeaders.contentType to "application/json"
    )

    /**
     * Returns null both when there is no payload and when there is no serializer, so in either
     * case the request goes out with no body.
     */
    private fun payload(): String? {

        if (payload == null) {
            return null
        }

        val payloadSerializer = this.payloadSerializer

        if (payloadSerializer == null) {
            logger.error("payload") { "No serializer set!" }
            return null
        }

        return jsonNonstrict.encodeToString(payloadSerializer, payload)
    }

    private fun request(
        url: String,
        body: String?,
        timeOutSeconds: Int
    ): HTTPRequest {
        return HTTPRequest(
            url = url,
            method = httpMethod,
            body = body?.encodeToByteArray(),
            timeoutSeconds = timeOutSeconds
        ).apply {
            // Every entry, including the authorization header set by `run`, is copied onto the
            // request.
            httpHeaders.let { headers.putAll(it) }
        }
    }

    protected open fun baseUrlForConfiguration(config: Configuration): String {
        // `trim('/')` strips slashes at both ends, so "shop/" becomes "shop" and an `endPoint` of
        // "/api" then gives "shop/api".
        return config.shopUrl.trim('/')
    }

    protected open fun requestURL(config: Configuration): String {
        return baseUrlForConfiguration(config) + endPoint
    }

    private fun parse(httpResponse: HTTPResponse): ResponseType? {

        // A response without a body yields null data rather than an error.
        val body = httpResponse.body ?: return null

        val bodyString = try {
            body.decodeToString()
        } catch (t: Throwable) {
            logger.error("parse", t) { "Could not convert body to json string! $body" }
            // Rethrown so the catch in `run` records it in `Result.throwable`.
            throw t
        }

        val responseSerializer = this.responseSerializer

        if (responseSerializer == null) {
            logger.error("parse") { "No responseSerializer set!" }
            return null
        }

        // `onResponseLoaded` only sees successfully decoded responses; a decoding failure is
        // rethrown and `Result.error` maps a `SerializationException` to `InvalidResponse`.
        return try {
            jsonNonstrict.decodeFromString(responseSerializer, bodyString).let {
                onResponseLoaded(it)
            }
        } catch (t: Throwable) {
            logger.error("parse", t) { "Exception while parsing response. $httpResponse" }
            throw t
        }
    }

    suspend fun run(
        config: Configuration,
        accessToken: String,
        timeOutSeconds: Int = 60
    ): Result<ResponseType> {

        httpHeaders[HTTPHeaders.authorization] = "Bearer $accessToken"

        val url = requestURL(config)
        val body = payload()

        // The access token is left out of the logged headers
        logger.debug { "$httpMethod: $url\n${httpHeaders - HTTPHeaders.authorization}" + if (body != null) "\n$body" else "" }

        val request = request(url, body, timeOutSeconds)

        return try {

            val httpResponse = HTTPClient().runAsync(request).also {
                logger.debug { "Response: ${it.logString()}" }
            }

            // Store the server clock offset on the main thread
            val diff = httpResponse.timeDifference()?.toInt()
            if (diff != null) {
                // `withContext` suspends until the assignment has run on the main dispatcher, so
                // parsing starts only after `config.timeDifference` is updated.
                withContext(mainDispatcher) {
                    config.timeDifference = diff
                }
            }

            val error = httpResponse.statusCode.toError()

            if (error == null) {
                // Exceptions from `parse` are caught below, so the result then keeps no response
                // at all.
                Result(httpResponse, parse(httpResponse))
            } else {
                logger.error { httpResponse.logString() }
                Result(httpResponse, null, ErrorException(error))
            }

        } catch (t: Throwable) {
            logger.error { "Exception while running the request $request" }
            // Any failure, whether in sending, storing the offset or parsing, ends here with both
            // response and data null.
            Result(null, null, t)
        }
    }

    data class Result<ResponseType : Response>(
        val response: HTTPResponse?,
        val data: ResponseType?,
        val throwable: Throwable? = null
    ) {
        /**
         * The throwable takes priority: without one, the error comes from the parsed body; an
         * `ErrorException` gives its own error; any other throwable is mapped by its type.
         */
        fun error(location: ErrorLocation? = null): Error? {

            if (throwable == null) {
                val error = data?.error ?: return null
                var errorCode: ErrorCode? = null
                // If no `ErrorCode` matches the server's `messageID`, the message falls back to
                // `UnknownError`, but the returned code stays the server's `messageID`.
                for (it in ErrorCode.values()) {
                    if (it.code == error.messageID) {
                        errorCode = it
                        break
                    }
                }

                return Error(
                    code = error.messageID,
                    message = i18n.get(
                        errorCode ?: ErrorCode.UnknownError,
                        location = location,
                        errorCode = error.messageID
                    )
                )
            }

            if (throwable is ErrorException) {
                return throwable.error
            }

            return throwable.toError()
        }

        private fun Throwable?.toError(): Error {
            return when (this) {
                is SocketTimeoutException -> Error(ErrorCode.RequestTimeOut)
                is NotConnectedToInternetException -> Error(
                    ErrorCode.NoInternetConnection
                )
                is SerializationException -> Error(ErrorCode.InvalidResponse)
                else -> Error(
                    code = ErrorCode.UnknownError,
                    inner = this?.let {
                        // The inner error exists only when the throwable has a message; otherwise
                        // `return@let null` leaves `inner` null.
                        Error(
                            code = ErrorCode.UnknownError.code,
                            message = it.message ?: return@let null
                        )
                    }
                )
            }
        }
    }
}
