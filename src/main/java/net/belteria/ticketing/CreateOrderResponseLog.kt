/*
 * Renders only the response half of an order response/error pair as a log line when invoked,
 * leaving the error out.
 */
package net.belteria.ticketing

import kotlin.Pair
import net.belteria.common.error.BelteriaError
import net.belteria.ticketing.http.shop.CreateOrderRequest

internal class CreateOrderResponseLog(
    private val response: Pair<CreateOrderRequest.Response?, BelteriaError?>
): () -> Any {
    override fun invoke() = "Order Result: ${response.first}"
}
