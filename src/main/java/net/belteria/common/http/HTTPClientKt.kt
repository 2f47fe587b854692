@file:JvmName("HTTPClientKt")

package net.belteria.common.http

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.belteria.common.util.DateTime

suspend fun httpRequestAsync(request: HTTPRequest): HTTPResponse {
  return try {
    httpRequestAsyncImpl(request)
  } catch (e: Throwable) {
    // Wrap network failures in exceptions that carry the failed request
    throw when (e) {
      is UnknownHostException -> NotConnectedToInternetException(
        request,
        e
      )
      is java.net.SocketTimeoutException -> net.belteria.common.http.SocketTimeoutException(
        request,
        e
      )
      is IOException -> NotConnectedToInternetException(request, e)
      else -> e
    }
  }
}

suspend fun httpRequestAsyncImpl(request: HTTPRequest): HTTPResponse {
  // Taken before switching dispatchers so the request time includes waiting for an IO thread.
  val time = DateTime()
  return withContext(Dispatchers.IO) {
    val body = request.body
    // An explicit Content-Length header wins over the body size; e.g. header "10" with a 12-byte
    // body still streams 10 bytes.
    val contentLength = request.headers[HTTPHeaders.contentLength]?.toLong() ?: body?.size?.toLong()
    getProxyAwareConnection(request).apply {
      // Seconds become milliseconds, e.g. the default 30 gives 30000 ms for both connect and read.
      connectTimeout = request.timeoutSeconds * 1000
      readTimeout = request.timeoutSeconds * 1000
      requestMethod = request.method.name
      useCaches = false
      instanceFollowRedirects = true
      for ((key, value) in request.headers) addRequestProperty(key, value)
      if (body != null) {
        // GET and HEAD with a body fail before anything is written or connected.
        if (listOf(HTTPMethod.GET, HTTPMethod.HEAD).contains(request.method)) {
          throw IllegalStateException("Request of type ${request.method} couldn't send a body.")
        }
        // With no known length, chunked encoding is declared unless the caller already set a
        // Transfer-Encoding.
        if ((contentLength == null) && getRequestProperty(HTTPHeaders.transferEncoding) == null) {
          addRequestProperty(HTTPHeaders.transferEncoding, "chunked")
        }
        if (contentLength != null) {
          // toInt truncates lengths above Int.MAX_VALUE.
          setFixedLengthStreamingMode(contentLength.toInt())
        } else {
          // Zero lets HttpURLConnection pick its default chunk size.
          setChunkedStreamingMode(0)
        }
        doOutput = true
        outputStream.write(body)
      }
      connect()
    }.run {
      val responseCode = responseCode
      // Status 400 and above have no readable input stream, so the error stream is read instead.
      val rawResponse: ByteArray? = if (responseCode < 400) inputStream?.readBytes() else errorStream?.readBytes()
      val responseHeaders = headerFields
      HTTPResponse(HTTPStatusCode.fromCode(responseCode), time, (responseHeaders), rawResponse)
    }
  }
}

private fun getProxyAwareConnection(request: HTTPRequest): HttpURLConnection {
  val url = URL(request.url)
  return url.openConnection() as HttpURLConnection
}
