/*
 * Declares a DELETE request whose reply is decoded as a plain string, with text/plain set as the
 * request content type.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

import net.belteria.common.http.base.DeleteRequest

internal class DeleteSavedExternalProductRequest : DeleteRequest<String>() {
    override val logTag = "DeleteSavedExternalProduct"
    override val responseSerializer: KSerializer<String> = String.serializer()
    override val requestContentType = "text/plain"
    override val endPoint: String = ""
}
