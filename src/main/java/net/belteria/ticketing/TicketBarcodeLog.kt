/*
 * Renders both halves of a barcode string/error pair into a "QRCode" log line when invoked.
 */
package net.belteria.ticketing

import kotlin.Pair
import net.belteria.common.error.BelteriaError

internal class TicketBarcodeLog(
    private val response: Pair<String, BelteriaError>
): () -> Any {
    override fun invoke() = "QRCode : $response"
}
