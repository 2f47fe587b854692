/*
 * Fetches saved external products through an OData ticket query and decodes the matching tickets
 * from the reply. The response also carries the error property it implements from
 * Request.Response.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import net.belteria.common.http.base.GetRequestKtor
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.personalization.PersonalizationTicket

internal class GetSavedExternalProductsRequest : GetRequestKtor<GetSavedExternalProductsRequest.Response>() {
    override val logTag = "GetSavedExternalProductsRequest"
    override val responseSerializer: KSerializer<Response> = Response.serializer()
    /**
     * Dollar signs are escaped so Kotlin does not read them as string templates. The query asks
     * for a count, keeps tickets whose Usage equals 2, sorts newest Created first and skips none.
     */
    override val endPoint: String = "OData/Ticket/?\$count=true&\$filter=(Usage eq 2)&\$orderby=Created desc&\$skip=0"

    @Serializable
    data class Response(
            @SerialName("value")
            val tickets: List<PersonalizationTicket> = emptyList()
    ) : Request.Response {
        /**
         * Starts null; the private setter means only Response itself can change it.
         */
        override var error: ResponseError? = null
            private set
    }
}
