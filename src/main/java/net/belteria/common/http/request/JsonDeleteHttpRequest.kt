/*
 * DELETE request whose body is its payload encoded as a JSON string.
 */
package net.belteria.common.http.request

import kotlinx.serialization.json.Json

abstract class JsonDeleteHttpRequest<PayloadType, ResponseType>(payload: PayloadType?) :
    DeleteHttpRequest<PayloadType, ResponseType>(payload) {

    override fun generateBody(): Any? {
        // The body is null when either the payload or its serializer is missing.
        payload ?: return null
        val serializer = payloadSerializer ?: return null
        return Json { encodeDefaults = false }.encodeToString(serializer, payload)
    }
}
