/*
 * Fetches favourite products with a GET request and decodes the JSON reply into a list of tickets.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import net.belteria.common.http.request.GetHttpRequest
import net.belteria.ticketing.data.personalization.PersonalizationTicket

internal class GetFavouriteProductsRequest : GetHttpRequest<GetFavouriteProductsRequest.Response>() {
    override val logTag = "GetFavouriteProductsRequest"
    override val responseSerializer: KSerializer<Response> = Response.serializer()

    @Serializable
    data class Response(
            @SerialName("value")
            val tickets: List<PersonalizationTicket> = emptyList()
    )
}
