/*
 * Narrows the POST body to multipart form data, so subclasses must build their body as form parts.
 */
package net.belteria.common.http.base

import io.ktor.client.request.forms.MultiPartFormDataContent

abstract class MultipartPostRequestKtor<PayloadType, ResponseType: KtorResponse>(payload : PayloadType? = null)
    : PostRequestKtor<PayloadType, ResponseType> (payload) {

    abstract override fun generateBody(): MultiPartFormDataContent
}
