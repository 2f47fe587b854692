/*
 * A response with a raw byte body plus status and timestamps; its throwable is always null, so
 * only its status can yield an error.
 */
package net.belteria.common.http.data

import net.belteria.common.http.HTTPStatusCode

data class ByteArrayBelteriaHttpResponse(
        override val contentData: ByteArray,
        override val statusCode: HTTPStatusCode?,
        override val requestTimeStamp: Long?,
        override val responseTimeStamp: Long?
): BelteriaHttpResponse() {
    override val throwable: Throwable? = null
}
