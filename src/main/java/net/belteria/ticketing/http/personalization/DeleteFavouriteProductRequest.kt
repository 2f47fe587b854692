/*
 * Describes a DELETE request that sends no body and decodes the server's reply as a plain string.
 * The payload type, its serializer and generateBody all agree on null.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

import net.belteria.common.http.request.DeleteHttpRequest

internal class DeleteFavouriteProductRequest : DeleteHttpRequest<Any?, String>(null) {
    override val logTag = "DeleteFavouriteProductRequest"
    override val payloadSerializer: KSerializer<Any?>? = null
    override val responseSerializer: KSerializer<String> = String.serializer()

    override fun generateBody(): Any? {
        return null
    }
}
