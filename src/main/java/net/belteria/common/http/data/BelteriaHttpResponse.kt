/*
 * The common shape of an HTTP response: status, request and response timestamps, a throwable and
 * untyped content.
 */
package net.belteria.common.http.data

import net.belteria.common.http.HTTPStatusCode

abstract class BelteriaHttpResponse {
    abstract val statusCode: HTTPStatusCode?
    abstract val requestTimeStamp: Long?
    abstract val responseTimeStamp: Long?
    abstract val throwable: Throwable?
    abstract val contentData: Any?
}
