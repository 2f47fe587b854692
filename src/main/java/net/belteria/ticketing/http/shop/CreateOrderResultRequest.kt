/*
 * Posts a CreateOrderResultPayload as JSON and decodes the reply into CreateOrderRequest.Response,
 * so both order requests yield the same result shape.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import net.belteria.common.http.request.JsonPostHttpRequest
import net.belteria.ticketing.data.shop.CreateOrderResultPayload

class CreateOrderResultRequest(payload: CreateOrderResultPayload) :
    JsonPostHttpRequest<CreateOrderResultPayload, CreateOrderRequest.Response>(payload) {
    /**
     * Uses the same tag as CreateOrderRequest, so log lines from the two requests share one label.
     */
    override val logTag: String
        get() = "CreateOrderRequest"

    override val payloadSerializer: KSerializer<CreateOrderResultPayload>
        get() = CreateOrderResultPayload.serializer()

    override val responseSerializer: KSerializer<CreateOrderRequest.Response>
        get() = CreateOrderRequest.Response.serializer()
}
