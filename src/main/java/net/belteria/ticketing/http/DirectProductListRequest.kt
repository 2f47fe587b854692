/*
 * Fetches a product list over GET and turns the body into a Response holding parent product
 * blueprints. The overridden parse decodes the body bytes to text and removes every byte order
 * mark. It then decodes the text with the non-strict JSON decoder and returns whatever
 * onResponseLoaded gives back. A missing body yields null, while decoding failures are logged and
 * rethrown.
 */
package net.belteria.ticketing.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.HTTPResponse
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.common.util.jsonNonstrict
import net.belteria.ticketing.blueprint.ParentProductBlueprint

class DirectProductListRequest : GetRequest<DirectProductListRequest.Response>() {

    override val logTag: String = "DirectProductListRequest"

    override val endPoint: String = ""

    override val responseSerializer: KSerializer<Response>
        get() = Response.serializer()

    override val payloadSerializer: KSerializer<*>?
        get() = null

    override fun parse(httpResponse: HTTPResponse): Response? {
        logger.trace { "Response: $httpResponse" }

        // A response without a body is not an error here; the caller just gets null.
        val byteArray = httpResponse.body ?: return null

        val jsonString: String
        try {
            jsonString = byteArray.decodeToString()
        } catch (e: Throwable) {
            logger.error {"Could not convert body to json string! $byteArray"}
            throw e
        }
        val serializer = responseSerializer ?: run {
            logger.error { "No responseSerializer set!" }
            return null
        }

        // Logs where the first mark sits, for example 0 for a body starting with it, or -1 when
        // there is none.
        logger.debug { "Response BOM index: ${jsonString.indexOf("\uFEFF")}" }
        // Strip byte order marks, the JSON parser does not accept them
        val fixedJsonString = jsonString.replace("\uFEFF", "")

        try {
            logger.debug { "Response: $fixedJsonString" }
            val data = jsonNonstrict.decodeFromString(serializer, fixedJsonString)
            // The caller receives what onResponseLoaded returns for the decoded data.
            return onResponseLoaded(data)
        } catch (e: Throwable) {
            // The whole HTTP response is logged before rethrowing, so the caller sees the
            // exception rather than a null result.
            logger.error(e) {"Exception while parsing response. $httpResponse"}
            throw e
        }
    }

    @Serializable
    data class Response(
        @SerialName("Products")
        val products: List<ParentProductBlueprint>
    ): Request.Response {
        /**
         * Not a constructor parameter, so decoded responses start with no error set.
         */
        override var error: ResponseError? = null
    }
}
