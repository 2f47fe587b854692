/*
 * Fetches the details of one ticket order and passes them, with any request error, to the
 * callback. Both values can be set at once.
 */
package net.belteria.cibo

import net.belteria.cibo.http.cibo.CiBoTicketDetailsRequest

internal class CiBoTicketDetailsJob(
    private val ticketOrderID: Long,
    private val controller: ControllerImpl,
    private val accessToken: String,
    private val callback: Function2<CiBoTicketDetails?, Error?, Unit>
) {
    suspend fun execute() {
        val ciBoTicketDetailsRequest = CiBoTicketDetailsRequest(CiBoTicketDetailsRequest.Payload(ticketOrderID))
        val result = ciBoTicketDetailsRequest.run(controller.config, accessToken)
        val error = result.error()
        // The details are null whenever the response carries no data.
        callback(
            result.data?.ticketDetails,
            error
        )
    }
}
