/*
 * Serializes the payload to a JSON string for the base POST request to send as its body; a missing
 * payload gives an empty body.
 */
package net.belteria.common.http.base

import kotlinx.serialization.json.Json
import net.belteria.common.logger.Logging

abstract class JsonPostRequestKtor<PayloadType, ResponseType : KtorResponse>(payload: PayloadType? = null)
    : PostRequestKtor<PayloadType, ResponseType>(payload) {

    override fun generateBody(): Any = payload?.let {

        val serializer = payloadSerializer
        if (serializer == null) {
            Logging.logger("JsonPostRequestKtor").error { "Payload: No serializer set!" }
            // This returns from generateBody itself, so a missing serializer also sends an empty
            // body.
            return ""
        }

        // Properties still at their default values are left out of the JSON.
        val json = Json { encodeDefaults = false }
        json.encodeToString(serializer, it)

    } ?: ""
}
