package net.belteria.common.http

/**
 * Names of the request headers the library sets.
 */
object HTTPHeaders {
    const val contentType = "Content-Type"
    const val authorization = "Authorization"
    const val contentLength = "Content-Length"
    /**
     * HTTP gives a body's length either by contentLength or by a chunked transferEncoding.
     */
    const val transferEncoding = "Transfer-Encoding"
}
