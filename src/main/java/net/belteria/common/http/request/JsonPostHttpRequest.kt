/*
 * POST request whose body is its payload encoded as a JSON string.
 */
package net.belteria.common.http.request

import kotlinx.serialization.json.Json

abstract class JsonPostHttpRequest<PayloadType, ResponseType>(payload: PayloadType?) :
    PostHttpRequest<PayloadType, ResponseType>(payload) {

    override fun generateBody(): Any {
        // A null payload yields an empty string body instead of null, which keeps the return type
        // non-null.
        payload ?: return ""
        return Json { encodeDefaults = false }.encodeToString(payloadSerializer, payload)
    }
}
