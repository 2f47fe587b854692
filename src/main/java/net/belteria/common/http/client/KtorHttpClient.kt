/*
 * Sends GET, POST, DELETE and PATCH requests through Ktor on behalf of BelteriaHttpClient, taking
 * either a host with path segments and a query map or one complete URL string. Each public method
 * creates a new HttpClient with expectSuccess off and passes it to one of two generateRequest
 * overloads, which build, log and execute the request. The returned HttpResponse then goes to
 * convertToBelteriaHttpResponse, which reads the body as text or as bytes. The client is closed
 * after every call, so calls share only the logger. Any throwable raised while building, sending
 * or reading is returned as an ErrorBelteriaHttpResponse instead of being thrown.
 */
package net.belteria.common.http.client

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.readBytes
import io.ktor.client.statement.readText
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.http.contentType
import net.belteria.common.http.HTTPStatusCode
import net.belteria.common.http.auth.BearerTokenAuth
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.ByteArrayBelteriaHttpResponse
import net.belteria.common.http.data.ErrorBelteriaHttpResponse
import net.belteria.common.http.data.BelteriaHttpResponse
import net.belteria.common.http.data.StringBelteriaHttpResponse
import net.belteria.common.logger.Logging

class KtorHttpClient : BelteriaHttpClient() {

    /**
     * Shared by every call on this instance: generateRequest logs each outgoing request at info
     * level, tagged with the method name, and most public methods log the raw response at debug
     * level.
     */
    private val logger = Logging.logger("KtorHttpClient")

    override suspend fun get(
        host: String,
        path: List<String>,
        responseDataType: BelteriaHttpResponseDataType,
        httpProtocol: BelteriaHttpProtocol,
        queryParameters: Map<String, String>,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        // With expectSuccess false, a non-2xx status does not throw. A 404 therefore comes back as
        // a String or ByteArray response carrying code 404, not as an ErrorBelteriaHttpResponse.
        val client = HttpClient { expectSuccess = false }
        // use closes the client when the block ends, including the early return@use from the
        // catch. The body must therefore be read inside this block, which
        // convertToBelteriaHttpResponse does before the block returns.
        return client.use {
            try {
                val response = generateRequest(
                    BelteriaHttpMethodType.GET,
                    client,
                    httpProtocol,
                    host,
                    queryParameters,
                    path,
                    headers,
                    auth,
                    null,
                    contentType
                )
                convertToBelteriaHttpResponse(response, responseDataType)
            } catch (throwable: Throwable) {
                // return@use leaves only the lambda, so the client is still closed. The catch
                // covers unknown hosts, connection failures and errors while reading the body.
                return@use ErrorBelteriaHttpResponse(throwable)
            }
        }
    }

    /**
     * Protocol, host, path and query all come from parsing fullUrl, so this overload takes no
     * query map or protocol.
     */
    override suspend fun get(
        fullUrl: String,
        responseDataType: BelteriaHttpResponseDataType,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        val client = HttpClient { expectSuccess = false }
        return client.use {
            try {
                val response = generateRequest(
                    fullUrl,
                    BelteriaHttpMethodType.GET,
                    client,
                    headers,
                    auth,
                    null,
                    contentType
                )
                logger.debug { "HttpResponse $response" }
                convertToBelteriaHttpResponse(response, responseDataType)
            } catch (throwable: Throwable) {
                return@use ErrorBelteriaHttpResponse(throwable)
            }
        }
    }

    /**
     * The argument order here (protocol, then path, then query) differs from generateRequest's
     * order (host, query, path), so the call below must pass them by position in generateRequest's
     * order.
     */
    override suspend fun post(
        host: String,
        body: Any,
        responseDataType: BelteriaHttpResponseDataType,
        httpProtocol: BelteriaHttpProtocol,
        path: List<String>,
        queryParameters: Map<String, String>,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        val client = HttpClient { expectSuccess = false }
        return client.use {
            try {
                val response = generateRequest(
                    BelteriaHttpMethodType.POST,
                    client,
                    httpProtocol,
                    host,
                    queryParameters,
                    path,
                    headers,
                    auth,
                    body,
                    contentType
                )
                logger.debug { "KtorHttpResponse $response" }
                convertToBelteriaHttpResponse(response, responseDataType)
            } catch (throwable: Throwable) {
                return@use ErrorBelteriaHttpResponse(throwable)
            }
        }
    }

    override suspend fun post(
        fullUrl: String,
        body: Any,
        responseDataType: BelteriaHttpResponseDataType,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        val client = HttpClient { expectSuccess = false }
        return client.use {
            try {
                val response = generateRequest(
                    fullUrl,
                    BelteriaHttpMethodType.POST,
                    client,
                    headers,
                    auth,
                    body,
                    contentType
                )
                logger.debug { "KtorHttpResponse $response" }
                convertToBelteriaHttpResponse(response, responseDataType)
            } catch (throwable: Throwable) {
                return@use ErrorBelteriaHttpResponse(throwable)
            }
        }
    }

    /**
     * The body is nullable here. When it is null, the request carries EmptyContent and no
     * Content-Type header, as the rule inside generateRequest decides.
     */
    override suspend fun delete(
        host: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType,
        httpProtocol: BelteriaHttpProtocol,
        path: List<String>,
        queryParameters: Map<String, String>,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        val client = HttpClient { expectSuccess = false }
        return client.use {
            try {
                val response = generateRequest(
                    BelteriaHttpMethodType.DELETE,
                    client, httpProtocol,
                    host, queryParameters,
                    path, headers,
                    auth, body,
                    contentType
                )
                logger.debug { "KtorHttpResponse $response" }
                convertToBelteriaHttpResponse(response, responseDataType)
            } catch (throwable: Throwable) {
                return@use ErrorBelteriaHttpResponse(throwable)
            }
        }
    }

    override suspend fun delete(
        fullUrl: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        val client = HttpClient { expectSuccess = false }
        return client.use {
            try {
                val response = generateRequest(
                    fullUrl,
                    BelteriaHttpMethodType.DELETE,
                    client,
                    headers,
                    auth,
                    body,
                    contentType
                )
                logger.debug { "KtorHttpResponse $response" }
                convertToBelteriaHttpResponse(response, responseDataType)
            } catch (throwable: Throwable) {
                return@use ErrorBelteriaHttpResponse(throwable)
            }
        }
    }

    /**
     * Same flow as the host-based post; only the Ktor method differs.
     */
    override suspend fun patch(
        host: String,
        body: Any,
        responseDataType: BelteriaHttpResponseDataType,
        httpProtocol: BelteriaHttpProtocol,
        path: List<String>,
        queryParameters: Map<String, String>,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        val client = HttpClient { expectSuccess = false }
        return client.use {
            try {
                val response = generateRequest(
                    BelteriaHttpMethodType.PATCH,
                    client,
                    httpProtocol,
                    host,
                    queryParameters,
                    path,
                    headers,
                    auth,
                    body,
                    contentType
                )
                logger.debug { "KtorHttpResponse $response" }
                convertToBelteriaHttpResponse(response, responseDataType)
            } catch (throwable: Throwable) {
                return@use ErrorBelteriaHttpResponse(throwable)
            }
        }
    }

    override suspend fun patch(
        fullUrl: String,
        body: Any,
        responseDataType: BelteriaHttpResponseDataType,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        val client = HttpClient { expectSuccess = false }
        return client.use {
            try {
                val response = generateRequest(
                    fullUrl,
                    BelteriaHttpMethodType.PATCH,
                    client,
                    headers,
                    auth,
                    body,
                    contentType
                )
                logger.debug { "KtorHttpResponse $response" }
                convertToBelteriaHttpResponse(response, responseDataType)
            } catch (throwable: Throwable) {
                return@use ErrorBelteriaHttpResponse(throwable)
            }
        }
    }

    /**
     * Any data type other than STRING takes the byte branch. Both timestamps come from the
     * response's requestTime and responseTime GMTDate values. The status keeps both the number and
     * the reason phrase, for example 404 and "Not Found".
     */
    private suspend fun convertToBelteriaHttpResponse(
        response: HttpResponse,
        responseDataType: BelteriaHttpResponseDataType
    ): BelteriaHttpResponse {
        val code = HTTPStatusCode(response.status.value, response.status.description)
        return if (responseDataType != BelteriaHttpResponseDataType.STRING) {
            // Reads the whole body into memory at once, so the size of the response sets the size
            // of the array.
            val bytes = response.readBytes()
            ByteArrayBelteriaHttpResponse(
                bytes,
                code,
                response.requestTime.timestamp,
                response.responseTime.timestamp
            )
        } else {
            // Decodes the whole body into a single String before the client is closed.
            val text = response.readText()
            StringBelteriaHttpResponse(
                text,
                code,
                response.requestTime.timestamp,
                response.responseTime.timestamp
            )
        }
    }

    /**
     * Builds the URL from separate parts rather than parsing a string, then adds headers, body,
     * method and, under the rule below, a Content-Type.
     */
    private suspend fun generateRequest(
        methodType: BelteriaHttpMethodType,
        client: HttpClient,
        httpProtocol: BelteriaHttpProtocol,
        host: String,
        queryParameters: Map<String, String>,
        path: List<String>,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        body: Any?,
        contentType: BelteriaHttpContentType
    ): HttpResponse {
        val request = HttpRequestBuilder().apply {
            url {
                // Only HTTPS maps to the secure scheme; every other protocol value falls back to
                // plain HTTP.
                protocol = when (httpProtocol) {
                    BelteriaHttpProtocol.HTTPS -> URLProtocol.HTTPS
                    else -> URLProtocol.HTTP
                }
                // Strips at most one trailing slash, so "host/" becomes "host". A scheme prefix or
                // a port in the string is not removed here.
                this.host = host.removeSuffix("/")
                // Keys come from a Map, so each name appears once. Ktor encodes the values when
                // the URL is built.
                queryParameters.forEach { (key, value) -> parameters.append(key, value) }
                // Each element becomes one path segment, so listOf("users", "42") yields
                // /users/42. The guard leaves the builder's default path when the list is empty.
                if (path.isNotEmpty()) {
                    path(*path.toTypedArray())
                }
            }
            headers {
                // Caller headers go in first. The bearer header is appended afterwards, so a
                // caller-supplied Authorization produces a second value rather than being
                // replaced. Auth types other than BearerTokenAuth add no header here.
                headers.forEach { (key, value) -> append(key, value) }
                if (auth is BearerTokenAuth) append(HttpHeaders.Authorization, "Bearer ${auth.accessToken}")
            }
            // A null body becomes EmptyContent. The log line below compares against it to decide
            // whether to print a body.
            this.body = body ?: EmptyContent
            method = getMethodType(methodType)
            // Kotlin gives && a higher precedence than ||, so a POST or PATCH always gets a content
            // type and a DELETE gets one only when a body is present. GET never gets a
            // Content-Type header from this method.
            if (methodType == BelteriaHttpMethodType.POST || methodType == BelteriaHttpMethodType.PATCH || methodType == BelteriaHttpMethodType.DELETE && body != null) contentType(
                matchContentType(contentType)
            )
        }
        // Logs the full URL and all headers except Authorization (matched case-insensitively), so
        // the bearer token stays out of the log. The body's toString is appended only when a body
        // exists. The message is a lambda, so it is built only when info logging is on.
        logger.info(request.method.value) { "${request.url.buildString()}\n${request.headers.entries().filterNot { it.key.equals(HttpHeaders.Authorization, true) }}${if (request.body != EmptyContent) "\n${request.body}" else ""}" }
        // execute sends the request and suspends until the response arrives. Because expectSuccess
        // is off on the client, it returns for every status code.
        return HttpStatement(request, client).execute()
    }

    /**
     * Parses fullUrl for scheme, host, path and query. Headers, body and method are applied
     * exactly as in the host-based overload.
     */
    private suspend fun generateRequest(
        fullUrl: String,
        methodType: BelteriaHttpMethodType,
        client: HttpClient,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        body: Any?,
        contentType: BelteriaHttpContentType
    ): HttpResponse {
        val request = HttpRequestBuilder().apply {
            url(fullUrl)
            headers {
                headers.forEach { (key, value) -> append(key, value) }
                if (auth is BearerTokenAuth) append(HttpHeaders.Authorization, "Bearer ${auth.accessToken}")
            }
            this.body = body ?: EmptyContent
            method = getMethodType(methodType)
            // The same precedence applies as in the other overload: POST and PATCH always get a
            // content type, and DELETE only when it has a body.
            if (methodType == BelteriaHttpMethodType.POST || methodType == BelteriaHttpMethodType.PATCH || methodType == BelteriaHttpMethodType.DELETE && body != null) contentType(
                matchContentType(contentType)
            )
        }
        // Same log format as the other overload, also leaving out the Authorization header.
        logger.info(request.method.value) { "${request.url.buildString()}\n${request.headers.entries().filterNot { it.key.equals(HttpHeaders.Authorization, true) }}${if (request.body != EmptyContent)"\n${request.body}" else ""}" }
        return HttpStatement(request, client).execute()
    }

    /**
     * The when has no else branch and covers all four method types. Adding a value to
     * BelteriaHttpMethodType without a branch here stops compilation instead of failing at
     * runtime.
     */
    private fun getMethodType(methodType: BelteriaHttpMethodType): HttpMethod {
        return when (methodType) {
            BelteriaHttpMethodType.GET -> HttpMethod.Get
            BelteriaHttpMethodType.POST -> HttpMethod.Post
            BelteriaHttpMethodType.DELETE -> HttpMethod.Delete
            BelteriaHttpMethodType.PATCH -> HttpMethod.Patch
        }
    }

    /**
     * Unlike getMethodType, this has an else, so any content type besides JSON and XML is sent as
     * text/plain without a compile error.
     */
    private fun matchContentType(type: BelteriaHttpContentType): ContentType {
        return when (type) {
            BelteriaHttpContentType.JSON -> ContentType.Application.Json
            BelteriaHttpContentType.XML -> ContentType.Application.Xml
            else -> ContentType.Text.Plain
        }
    }

}
