/*
 * Builds a log message, only when invoked, that embeds the response data of a check-out result
 * that failed conversion.
 */
package net.belteria.cibo

import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.cibo.http.cibo.CiCoRequest

internal class CheckOutDataErrorMessage(
    private val result: CiCoRequest.Result<CheckOutRequest.Response>
) : Function0<String> {
    override fun invoke() = "Could not create CheckOutData for response: ${result.data}"
}
