/*
 * A response for a failed call, holding only a throwable; with no status, BelteriaHttpResult can
 * only take its error from that throwable.
 */
package net.belteria.common.http.data

import net.belteria.common.http.HTTPStatusCode

data class ErrorBelteriaHttpResponse(
        override val throwable: Throwable?
): BelteriaHttpResponse() {
    override val contentData: String? = null
    override val statusCode: HTTPStatusCode? = null
    override val requestTimeStamp: Long? = null
    override val responseTimeStamp: Long? = null
}
