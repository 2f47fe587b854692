/*
 * Renders the whole request result of the direct product list request, through its string form,
 * into a log line when invoked.
 */
package net.belteria.ticketing

import net.belteria.common.http.base.Request
import net.belteria.ticketing.http.DirectProductListRequest

internal class GenerateProductListLog(
    private val response: Request.Result<DirectProductListRequest.Response>
) : () -> Any {
    override fun invoke() = "Request result $response"
}
