/*
 * Requests one ticket by id, converts the reply into a MyTicket and passes it to the callback with
 * the request's error once the request has returned.
 */
package net.belteria.cibo

import net.belteria.cibo.http.cibo.TicketDetailsRequest

/**
 * Fetches one ticket by id and passes it with any request error.
 */
internal suspend fun fetchTicketDetails(
    ticketId: Long,
    impl: ControllerImpl,
    accessToken: String,
    callback: (MyTicket?, Error?) -> Unit
) {
    // The ticket id is the only payload field set here.
    TicketDetailsRequest(TicketDetailsRequest.Payload(ticketId = ticketId))
        .run(impl.config, accessToken)
        .let {
            // A missing response or ticket yields whatever fromRequestData returns for null.
            callback(MyTicket.fromRequestData(it.data?.ticket), it.error())
        }
}
