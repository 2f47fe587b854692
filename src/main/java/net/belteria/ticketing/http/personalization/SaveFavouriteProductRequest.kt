/*
 * Builds a JSON POST carrying a PersonalizationTicket and expects a PersonalizationTicket in
 * reply, giving JsonPostHttpRequest its log tag and serializers.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.KSerializer
import net.belteria.common.http.request.JsonPostHttpRequest
import net.belteria.ticketing.data.personalization.PersonalizationTicket

class SaveFavouriteProductRequest(payload: PersonalizationTicket)
    : JsonPostHttpRequest<PersonalizationTicket, PersonalizationTicket>(payload) {

    override val logTag: String
        get() = "SaveFavouriteProductRequest"

    override val payloadSerializer: KSerializer<PersonalizationTicket> get() =
        PersonalizationTicket.serializer()

    /**
     * The response reuses the payload's serializer, so the server reply is decoded into the same
     * ticket shape that was sent.
     */
    override val responseSerializer: KSerializer<PersonalizationTicket> get() =
        PersonalizationTicket.serializer()

}
