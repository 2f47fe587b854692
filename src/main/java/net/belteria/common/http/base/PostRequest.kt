/*
 * Fixes the HTTP method to POST for requests on the shared request base, with an empty content
 * type header.
 */
package net.belteria.common.http.base

import net.belteria.common.http.HTTPMethod

/**
 * [Request] for a POST method.
 */
abstract class PostRequest<PayloadType, ResponseType>(payload: PayloadType? = null)
    : Request<PayloadType, ResponseType>(payload) {

    override val httpMethod: HTTPMethod = HTTPMethod.POST
    override val httpHeaderContentType: String = ""
}
