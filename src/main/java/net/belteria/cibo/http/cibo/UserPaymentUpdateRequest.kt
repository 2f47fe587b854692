/*
 * Defines a POST request to the customer-update endpoint for one provider: it sends an optional
 * client value and decodes a reply carrying a redirect URL, success flags and a subject id.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.HTTPMethod

/**
 * A null payload becomes Payload(), whose client is null, so the superclass always receives a
 * non-null payload.
 */
class UserPaymentUpdateRequest (
    provider: String,
    payload: Payload?
) : CiCoRequest<UserPaymentUpdateRequest.Payload, UserPaymentUpdateRequest.Response>(payload ?: Payload()) {

    @Serializable
    data class Payload(
        @SerialName("Client")
        val client: String? = null,
    )

    @Serializable
    data class Response(
        @SerialName("RedirectUrl")
        val redirectUrl: String,
        @SerialName("UnknownPaymentProvider")
        val unknownPaymentProvider: Boolean,
        @SerialName("SubjectId")
        val subjectId: String?,
        @SerialName("Success")
        val success: Boolean,
    ) : CiCoRequest.Response {
        /**
         * Starts as null for every decoded response.
         */
        override var error: ResponseError? = null
    }

    /**
     * Provider is inserted as given, so "X" yields "/Customer/Update/X".
     */
    override val endPoint: String = "/Customer/Update/$provider"
    override val httpMethod: HTTPMethod = HTTPMethod.POST
    override val logTag: String = "UserPaymentUpdateRequest"

    /**
     * Each read returns the generated serializer.
     */
    override val payloadSerializer: KSerializer<Payload>? get() = Payload.serializer()
    override val responseSerializer: KSerializer<Response>? get() = Response.serializer()
}
