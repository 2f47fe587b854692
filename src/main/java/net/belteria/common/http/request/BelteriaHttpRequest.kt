/*
 * Runs one HTTP call and turns the response into a BelteriaHttpResult that holds the raw response,
 * the decoded data or the caught error. A caller uses one of the two run overloads, and each calls
 * the matching abstract request overload from a subclass. handleResponse then checks the status
 * and calls parse, which turns the body into text, decodes it with responseSerializer and passes
 * the value through onResponseParsed. The protected settings fields are state shared with
 * subclasses, and parsingType decides whether parse decodes at all.
 */
package net.belteria.common.http.request

import kotlinx.serialization.KSerializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.client.KtorHttpClient
import net.belteria.common.http.client.BelteriaHttpClient
import net.belteria.common.http.client.BelteriaHttpContentType
import net.belteria.common.http.client.BelteriaHttpProtocol
import net.belteria.common.http.client.BelteriaHttpResponseDataType
import net.belteria.common.http.data.BelteriaHttpResponse
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.jsonNonstrict

/**
 * Base for one HTTP call that returns a BelteriaHttpResult; subclasses choose the verb and body, and
 * this class turns the response into a result.
 */
abstract class BelteriaHttpRequest<ResultType> {

    /**
     * Default path used by [run] when no path is passed to it.
     */
    protected open val path: String? = null

    /**
     * Read only when logger is first used, so a value a subclass sets in its own constructor is
     * already in place by then.
     */
    protected abstract val logTag: String
    protected val logger: Logger by lazy { Logging.logger(logTag) }
    /**
     * When null, parse returns null data even for a successful response that has a body.
     */
    protected abstract val responseSerializer: KSerializer<ResultType>?
    protected abstract suspend fun request(
        host: String,
        path: String?,
        queryParameters: Map<String, String>?,
        headers: Map<String, String>?,
        auth: BelteriaAuth?,
    ): BelteriaHttpResponse

    /**
     * Full-URL variant: it takes no query parameters, so any must already be part of fullUrl.
     */
    protected abstract suspend fun request(
        fullUrl: String,
        headers: Map<String, String>?,
        auth: BelteriaAuth?,
    ): BelteriaHttpResponse
    val client: BelteriaHttpClient = KtorHttpClient()

    /**
     * Subclasses may reassign these defaults; request implementations pass protocol, content type
     * and response data type to the client, while parse reads parsingType.
     */
    protected var httpProtocol: BelteriaHttpProtocol = BelteriaHttpProtocol.HTTPS
    protected var httpContentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    protected var httpResponseReturnType: BelteriaHttpResponseDataType =
        BelteriaHttpResponseDataType.STRING
    protected var parsingType: BelteriaHttpRequestResponseParsingType = BelteriaHttpRequestResponseParsingType.SERIALIZABLE_JSON

    suspend fun run(
        host: String,
        path: String? = null,
        queryParameters: Map<String, String>? = null,
        headers: Map<String, String>? = null,
        auth: BelteriaAuth? = null,
    ): BelteriaHttpResult<ResultType> {
        // Every failure, including transport and parse errors, is caught and returned as
        // BelteriaHttpResult(throwable = cause); run never throws to the caller.
        return try {
            // An explicit path argument wins; the path property is used only when the argument is
            // null.
            val response =
                this.request(host, path ?: this.path, queryParameters, headers, auth)
            logger.error {
                "Response Data: $response"
            }
            this.handleResponse(response)
        } catch (cause: Throwable) {
            logger.error(cause) { "Exception while running the request "}
            BelteriaHttpResult(throwable = cause)
        }
    }

    suspend fun run(
        fullUrl: String,
        headers: Map<String, String>? = null,
        auth: BelteriaAuth? = null,
    ): BelteriaHttpResult<ResultType> {
        return try {
            val response = this.request(fullUrl, headers, auth)
            logger.error {
                "Response Data: $response"
            }
            this.handleResponse(response)
        } catch (cause: Throwable) {
            logger.error(cause) { "Exception while running the request "}
            BelteriaHttpResult(throwable = cause)
        }
    }

    private fun handleResponse(response: BelteriaHttpResponse): BelteriaHttpResult<ResultType> {
        // A null status code counts as unsuccessful, because the safe call yields null, which is
        // not equal to true.
        return if (response.statusCode?.isSuccessful == true) {
            BelteriaHttpResult<ResultType>(
                response = response,
                data = this.parse(response),
            )
        } else {
            // TODO: how do I handle this?
            logger.error {
                "Request is not successful: ${response}"
            }
            // The response is kept so callers can still inspect the status, while data is null and
            // no throwable is set.
            BelteriaHttpResult<ResultType>(
                response = response,
                data = null,
            )
        }
    }

    /**
     * Anything thrown here leaves handleResponse and is caught by run, so that result holds only
     * the throwable and not the response.
     */
    protected open fun parse(httpResponse: BelteriaHttpResponse): ResultType? {
        logger.trace {
            "Response: $httpResponse"
        }
        val contentData = httpResponse.contentData
        val asJsonString = if (contentData == null) {
            return null
        } else {
            // A ByteArray is decoded to text, a String is used as is, and any other type becomes
            // an empty string, which the JSON branch below turns into null.
            when (contentData) {
                is ByteArray -> {
                    try {
                        contentData.decodeToString()
                    } catch (throwable: Throwable) {
                        logger.error {
                            "Could not convert body to json string! $contentData"
                        }
                        throw throwable
                    }
                }

                is String -> {
                    contentData
                }

                else -> {
                    ""
                }
            }
        }
        return try {
            logger.debug {
                "Decoded Response: $asJsonString"
            }
            when (parsingType) {
                BelteriaHttpRequestResponseParsingType.SERIALIZABLE_JSON -> {
                    val trimmedResponse = asJsonString.trim()
                    // Blank bodies such as "  \n" give null data instead of a decode error.
                    if (trimmedResponse.isEmpty()) {
                        return null
                    }
                    val responseSerializer = this.responseSerializer ?: return null
                    // Decoding uses jsonNonstrict on the trimmed text; the decoded value then goes
                    // through onResponseParsed before it is returned.
                    this.onResponseParsed(jsonNonstrict.decodeFromString(responseSerializer, trimmedResponse))
                }

                else -> {
                    // Any other parsing type yields null data.
                    null
                }
            }
        } catch (throwable: Throwable) {
            logger.error(throwable) { "Exception while parsing response. $httpResponse"}
            throw throwable
        }
    }

    /**
     * Hook for subclasses to adjust the decoded value; by default it returns the value unchanged.
     */
    protected open fun onResponseParsed(response: ResultType): ResultType = response

}
