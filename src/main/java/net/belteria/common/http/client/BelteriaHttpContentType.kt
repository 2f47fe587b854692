package net.belteria.common.http.client

/**
 * Content-Type of a request body; TEXT is sent as text/plain.
 */
enum class BelteriaHttpContentType {
    /**
     * This sets only the request body's type. How the answer is read is set by
     * BelteriaHttpResponseDataType.
     */
    JSON,
    XML,
    TEXT,
}
