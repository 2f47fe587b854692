/*
 * Asks the server for the tickets of one order window and calls the callback once, after the
 * request has finished. The callback gets the tickets sorted by departure, the same window id and
 * any request error.
 */
package net.belteria.cibo

import net.belteria.cibo.http.cibo.MyTicketsRequest

/**
 * Fetches tickets for one order window and reports them sorted by departure.
 */
internal suspend fun fetchMyTicketsOfOrderWindow(
    orderWindowId: Long,
    impl: ControllerImpl,
    accessToken: String,
    callback: (List<MyTicket>?, Long, Error?) -> Unit
) {
    // The payload sets only orderWindowID; from, to and paging are left unset.
    MyTicketsRequest(
        payload = MyTicketsRequest.Payload(
            orderWindowID = orderWindowId
        )
    )
        .run(impl.config, accessToken)
        .let {
            // The window id is echoed back so callers can match replies; a null response gives a
            // null list.
            callback(
                it.data?.myTickets?.map { MyTicket.fromRequestData(it)!! }?.sortedBy { it.departure },
                orderWindowId,
                it.error()
            )
        }
}
