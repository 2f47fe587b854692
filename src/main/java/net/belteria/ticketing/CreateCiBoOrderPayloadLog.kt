/*
 * Wraps a CiBo order payload as a no-argument function that renders it into a log line when
 * invoked.
 */
package net.belteria.ticketing

import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload

internal class CreateCiBoOrderPayloadLog(
    private val payload: CreateCiBoOrderPayload
): () -> Any {
    override fun invoke() = "payload: $payload"
}
