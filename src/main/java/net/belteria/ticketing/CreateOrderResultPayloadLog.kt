/*
 * Wraps an order-result payload as a no-argument function that renders it into a log line when
 * invoked.
 */
package net.belteria.ticketing

import net.belteria.ticketing.data.shop.CreateOrderResultPayload

internal class CreateOrderResultPayloadLog(
    private val payload: CreateOrderResultPayload
): () -> Any {
    override fun invoke() = "payload: $payload"
}
