/*
 * Requests the best price between two points and passes the mapped results, together with any
 * request error, to the callback.
 */
package net.belteria.cibo

import net.belteria.cibo.http.cibo.BestPriceRequest

internal class BestPriceJob(
    private val from: String,
    private val to: String,
    private val controller: ControllerImpl,
    private val accessToken: String,
    private val callback: Function2<List<BestPriceResult>?, Error?, Unit>
) {
    suspend fun execute() {
        val bestPriceRequest = BestPriceRequest(BestPriceRequest.Payload(from, to))
        val result = bestPriceRequest.run(controller.config, accessToken)
        val error = result.error()
        // Entries that fromResponse maps to null are dropped, and missing data gives null.
        callback(
            result.data?.bestPriceResult?.mapNotNull { res -> BestPriceResult.fromResponse(res) },
            error
        )
    }
}
