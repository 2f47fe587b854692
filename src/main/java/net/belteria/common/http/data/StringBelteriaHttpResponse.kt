/*
 * A response with a text body plus status and timestamps; its throwable is always null, so its
 * status is the only error source here.
 */
package net.belteria.common.http.data

import net.belteria.common.http.HTTPStatusCode

data class StringBelteriaHttpResponse(
        override val contentData: String,
        override val statusCode: HTTPStatusCode?,
        override val requestTimeStamp: Long?,
        override val responseTimeStamp: Long?
) : BelteriaHttpResponse() {
    override val throwable: Throwable? = null
}
