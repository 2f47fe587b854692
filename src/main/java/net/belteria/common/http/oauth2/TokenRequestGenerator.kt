/*
 * Builds an OAuth2 token request as a form-encoded POST and turns the server's JSON reply into a
 * typed token. The constructor fixes the URL and Payload. getRequest encodes that payload into the
 * request body, the caller sends the request, and parseResponse reads the HTTPResponse that comes
 * back. Neither method keeps state, so they can be called in any order or repeatedly.
 */
package net.belteria.common.http.oauth2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import net.belteria.common.http.HTTPHeaders
import net.belteria.common.http.HTTPMethod
import net.belteria.common.http.HTTPRequest
import net.belteria.common.http.HTTPResponse
import net.belteria.common.http.ParametersBuilder
import net.belteria.common.util.jsonNonstrict

class TokenRequestGenerator(
    val url: String,
    val payload: Payload
) {

    data class Payload(
        val client_id: String?,
        val provider: String?,
        val grant_type: String?,
        val code: String?,
        val scope: String?,
        val redirect_uri: String?,
    ) {
        fun toByteArray(): ByteArray {
            return ParametersBuilder().apply {
                // Null fields are skipped, so a payload with only grant_type and code set yields a
                // body with just those two parameters, always in this fixed order.
                client_id?.let { append("client_id", it) }
                provider?.let { append("provider", it) }
                grant_type?.let { append("grant_type", it) }
                code?.let { append("code", it) }
                scope?.let { append("scope", it) }
                redirect_uri?.let { append("redirect_uri", it) }
            }.toString(false).encodeToByteArray()
        }
    }

    @Serializable
    data class Response(
        @SerialName("access_token") val accessToken: String,
        @SerialName("expires_in") val expiresIn: Long,
        @SerialName("token_type") val tokenType: String,
        val scope: String
    )

    /**
     * Each call builds a new request whose body is encoded again from the payload.
     */
    fun getRequest() = HTTPRequest(
        url = url,
        headers = mutableMapOf(
            HTTPHeaders.contentType to
                    "application/x-www-form-urlencoded"
        ),
        method = HTTPMethod.POST,
        body = payload.toByteArray()
    )

    /**
     * Returns null on a non-success status or an absent body. A body that is not JSON, or that
     * lacks any of the four Response fields (none has a default), makes decoding throw instead.
     */
    fun parseResponse(response: HTTPResponse): Response? =
        if (!response.statusCode.isSuccessful) null
        else if (response.body == null) null
        else jsonNonstrict.decodeFromString<Response>(response.body.decodeToString())
}
