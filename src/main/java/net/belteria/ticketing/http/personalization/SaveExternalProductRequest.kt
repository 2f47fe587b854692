/*
 * Builds a POST of a PersonalizationTicket to the OData/Ticket endpoint and expects a
 * PersonalizationTicket in reply, supplying the path, log tag and serializers that PostRequest
 * requires.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.KSerializer
import net.belteria.common.http.base.PostRequest
import net.belteria.ticketing.data.personalization.PersonalizationTicket

class SaveExternalProductRequest(payload: PersonalizationTicket)
    : PostRequest<PersonalizationTicket, PersonalizationTicket>(payload) {

    override val endPoint: String
        get() = "OData/Ticket"

    override val logTag: String = "SaveExternalProductRequest"

    /**
     * The same serializer is used for payload and response, so the reply is read as the same
     * ticket shape that was sent.
     */
    override val payloadSerializer: KSerializer<PersonalizationTicket> get() =
        PersonalizationTicket.serializer()

    override val responseSerializer: KSerializer<PersonalizationTicket> get() =
        PersonalizationTicket.serializer()

}
