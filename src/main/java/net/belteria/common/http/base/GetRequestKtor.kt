/*
 * Base for Ktor GET requests that never carry a payload; request sends a GET to the full URL
 * through the inherited client and attaches the bearer token.
 */
package net.belteria.common.http.base

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse

import kotlinx.serialization.KSerializer

/**
 * GetRequests are not allowed to send a request payload in this implementation
 */
abstract class GetRequestKtor<ResponseType> : RequestKtor<Nothing, ResponseType>(payload = null) {
    override val httpMethod: HTTPMethodKtor = HTTPMethodKtor.GET
    override val payloadSerializer: KSerializer<*>? get() = null

    override suspend fun request(
        fullUrl: String,
        accessToken: String
    ): HttpResponse = client.get<HttpResponse>(fullUrl) {
        // The header value is "Bearer " followed by the token exactly as passed in.
        header("Authorization", "Bearer " + accessToken)
    }
}
