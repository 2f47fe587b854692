/*
 * Renders the order-result list from a list/error pair as a log line when invoked; the error half
 * is not printed.
 */
package net.belteria.ticketing

import kotlin.Pair
import net.belteria.common.error.BelteriaError
import net.belteria.ticketing.data.shop.OrderResult

internal class CreateOrderResultLog(
    private val response: Pair<List<OrderResult>?, BelteriaError?>
): () -> Any {
    override fun invoke() = "CreateOrderResult Result: ${response.first}"
}
