/*
 * Turns a dotted token string into a JWT by Base64-decoding its first two segments and
 * deserializing each resulting JSON text into Header and Payload.
 */
package net.belteria.common.http.jwt

import kotlinx.serialization.Serializable
import net.belteria.common.http.Base64
import net.belteria.common.util.jsonNonstrict

data class JWT(val header: Header, val payload: Payload) {
    @Serializable
    data class Header(
        val alg: String? = null,
        val kid: String? = null,
        val typ: String? = null,
        val x5t: String? = null,
    )

    /**
     * Every claim defaults to null, so a payload that omits a claim still deserializes.
     */
    @Serializable
    data class Payload(
        val nbf: Long? = null,
        val exp: Long? = null,
        val iss: String? = null,
        val aud: List<String>? = null,
        val sub: String? = null,
        val iat: String? = null,
        val jti: String? = null,
    )

    companion object {
        // Decodes header and payload only; the signature is not checked.
        fun parse(token: String): JWT {
            // A token with no dot makes tokens[1] throw IndexOutOfBoundsException, and any third
            // segment is ignored.
            val tokens = token.split(".")
            val decodedHeader = Base64.decodeFromBase64(tokens[0]).decodeToString()
            val header = jsonNonstrict.decodeFromString(Header.serializer(), decodedHeader)
            // decodeToString reads the decoded bytes as UTF-8 text before JSON parsing.
            val decodedPayload = Base64.decodeFromBase64(tokens[1]).decodeToString()
            val payload = jsonNonstrict.decodeFromString(Payload.serializer(), decodedPayload)
            return JWT(header, payload)
        }
    }

}
