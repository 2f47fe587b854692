/*
 * Base for DELETE requests that, unlike DeleteRequest, may carry a payload; the content-type
 * header is left empty.
 */
package net.belteria.common.http.base

import net.belteria.common.http.HTTPMethod

abstract class DeleteRequestWithPayload<PayloadType, ResponseType>(payload: PayloadType? = null) : Request<PayloadType, ResponseType>(payload) {
    override val httpMethod: HTTPMethod = HTTPMethod.DELETE
    override val httpHeaderContentType: String = ""
}
