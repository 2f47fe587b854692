/*
 * Serves as a base for typed HTTP calls: a subclass supplies the endpoint, serializers, method and
 * the actual call, and run turns the outcome into a ResultKtor. run resolves the URL and invokes
 * request. A non-success status gives a result with the response and no body. A success is read as
 * text, decoded with jsonNonstrict and passed through onResponseLoaded. Any exception, including
 * those rethrown by parse, is caught in run and returned as a result holding only the error.
 */
package net.belteria.common.http.base

import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import io.ktor.http.isSuccess
import kotlinx.serialization.KSerializer
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.jsonNonstrict

abstract class RequestKtor<PayloadType, ResponseType>(val payload: PayloadType? = null) {

    /**
     * Lazy because logTag is abstract, and a subclass override is not yet initialized while this
     * base constructor runs.
     */
    protected val logger: Logger by lazy { Logging.logger(logTag) }
    protected abstract val logTag: String

    protected abstract val endPoint: String
    protected abstract val responseSerializer: KSerializer<ResponseType>
    /**
     * Nullable for requests without a body; the in-projection lets a serializer for a supertype of
     * the payload be used.
     */
    protected abstract val payloadSerializer: KSerializer<in PayloadType>?

    protected abstract val httpMethod: HTTPMethodKtor

    /**
     * Receives the URL already resolved by run; anything it throws is caught there.
     */
    protected abstract suspend fun request(fullUrl: String, accessToken: String): HttpResponse

    /**
     * Applied only after a successful decode, so it never sees failed or non-2xx responses.
     */
    protected open fun onResponseLoaded(response: ResponseType): ResponseType = response
    // Non-2xx answers come back as responses rather than exceptions, so run can keep their status.
    val client = sharedClient

    private companion object {
        /**
         * Created once and shared by every request instance of every subclass.
         */
        private val sharedClient = HttpClient { expectSuccess = false }
    }


    suspend fun run(baseUrl: String = "", accessToken: String = "", fullUrl: String = ""): ResultKtor<ResponseType> {
        // A non-blank fullUrl takes precedence over baseUrl + endPoint
        val url = if (fullUrl.isNotBlank()) fullUrl else genereateUrl(baseUrl)
        return try {
            val respone : HttpResponse = request(url, accessToken)
            logger.error {"Response Data: $respone"}
            if (!respone.status.isSuccess()) {
                logger.error { "Exception while running the request  and error: ${respone}" }
                ResultKtor(respone, null)
            } else ResultKtor(respone, parse(respone))
        } catch (e: Throwable) {
            logger.error(e) { "Exception while running the request " }
            ResultKtor(null, null, e)
        }
    }


    /**
     * Slashes are trimmed from both ends of baseUrl, e.g. "host/api/" with endPoint "users" gives
     * "host/api/users".
     */
    protected open fun genereateUrl(baseUrl: String) : String = baseUrl.trim('/') + "/" + endPoint

    private suspend fun parse(httpResponse: HttpResponse) : ResponseType {
        logger.trace { "Response: $httpResponse" }
        val body = try {
            httpResponse.readText()
        }
        catch (e: Throwable) {
            logger.error { "Could not convert body to json string! $httpResponse"  }
            // Rethrown so run records it as the result's exception.
            throw e
        }
        val serializer = responseSerializer
        return try {
            logger.debug { "Response: $body" }
            val content = jsonNonstrict.decodeFromString(serializer, body)
            onResponseLoaded(content)
        } catch (e: Throwable) {
            logger.error(e) { "Exception while parsing response. $httpResponse"  }
            throw e
        }
    }
}
