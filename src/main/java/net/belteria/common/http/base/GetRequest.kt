package net.belteria.common.http.base

import kotlinx.serialization.KSerializer

import net.belteria.common.http.HTTPMethod

/**
 * GetRequests are not allowed to send a request payload in this implementation
 */
abstract class GetRequest<ResponseType : Request.Response> : Request<Nothing, ResponseType>(payload = null) {
    /**
     * The payload is always null and typed Nothing, so no body is ever serialized.
     */
    override val httpMethod: HTTPMethod = HTTPMethod.GET
    override val httpHeaderContentType: String = ""
    override val payloadSerializer: KSerializer<*>? get() = null
}
