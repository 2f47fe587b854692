/*
 * Builds a GET request whose reply is decoded into a Response holding a list of TicketEntitlement
 * objects, supplying GetRequest with an empty endpoint string, a log tag and the Response
 * serializer.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.personalization.TicketEntitlement

class TicketPermissionsRequest() : GetRequest<TicketPermissionsRequest.Response>() {

    override val endPoint: String
        get() = ""

    override val logTag: String
        get() = "TicketPermissionsRequest"

    override val responseSerializer: KSerializer<Response> get() = Response.serializer()

    /**
     * A reply without a "value" key decodes to the default empty list instead of failing.
     */
    @Serializable
    data class Response(
        // The backend delivers the entitlements under the key "value".
        @SerialName("value")
        val entitlements: List<TicketEntitlement> = emptyList()
    ) : Request.Response {
        // Starts null and can be assigned only inside Response, so callers can read it but not set
        // it.
        override var error: ResponseError? = null
            private set
    }
}
