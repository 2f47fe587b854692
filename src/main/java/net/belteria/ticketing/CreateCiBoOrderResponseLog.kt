package net.belteria.ticketing

import kotlin.Pair
import net.belteria.common.error.BelteriaError
import net.belteria.ticketing.http.shop.CreateCiBoOrderRequest

/**
 * Only the response half is rendered; the BelteriaError in the pair is never printed.
 */
internal class CreateCiBoOrderResponseLog(
    private val response: Pair<CreateCiBoOrderRequest.Response?, BelteriaError?>
): () -> Any {
    override fun invoke() = "CreateCiBoOrderResult Result: ${response.first}"
}
