package net.belteria.common.http.base

import kotlinx.serialization.KSerializer

import net.belteria.common.http.HTTPMethod

/**
 * DeleteRequests are not allowed to send a request payload in this implementation
 */
abstract class DeleteRequest<ResponseType> : Request<Nothing, ResponseType>(payload = null) {
    /**
     * The payload is fixed to null and typed Nothing, so no body can be supplied.
     */
    override val httpMethod: HTTPMethod = HTTPMethod.DELETE
    override val httpHeaderContentType: String = ""
    /**
     * With no payload there is nothing to serialize, so no serializer is given.
     */
    override val payloadSerializer: KSerializer<*>? get() = null
}
