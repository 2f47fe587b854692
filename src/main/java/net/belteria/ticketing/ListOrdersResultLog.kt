/*
 * Renders the whole nullable pair of order results and error into one log line when invoked, so
 * both halves appear.
 */
package net.belteria.ticketing

import kotlin.Pair
import net.belteria.common.error.BelteriaError
import net.belteria.ticketing.data.shop.OrderResult

internal class ListOrdersResultLog(
    private val response: Pair<List<OrderResult>, BelteriaError>?
) : () -> Any {
    override fun invoke() = "List Orders result: $response"
}
