/*
 * PATCH request whose body is its payload encoded as a JSON string.
 */
package net.belteria.common.http.request

import kotlinx.serialization.json.Json

abstract class JsonPatchHttpRequest<PayloadType, ResponseType>(payload: PayloadType) :
    PatchHttpRequest<PayloadType, ResponseType>(payload) {

    override fun generateBody(): Any {
        // With encodeDefaults = false, properties still equal to their declared defaults are left
        // out, and a new Json instance is built on each call.
        return Json {
            encodeDefaults = false
        }.encodeToString(payloadSerializer, payload)
    }
}
