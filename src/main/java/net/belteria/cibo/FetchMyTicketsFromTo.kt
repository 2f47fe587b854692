/*
 * Requests the caller's tickets between the from and to bounds, then passes the tickets, ordered
 * by departure, and any request error to the callback.
 */
package net.belteria.cibo

import net.belteria.cibo.http.cibo.MyTicketsRequest

internal suspend fun fetchMyTicketsFromTo(
    index: Int,
    maxNumber: Int,
    from: String,
    to: String,
    impl: ControllerImpl,
    accessToken: String,
    callback: (List<MyTicket>?, Error?) -> Unit
) {
    // A maxNumber or index of zero or below is sent as null, so it is left out of the request.
    MyTicketsRequest(
        payload = MyTicketsRequest.Payload(
            from = from,
            to = to,
            maxNumber = maxNumber.takeIf { it > 0 },
            index = index.takeIf { it > 0 }
        )
    )
        .run(impl.config, accessToken)
        .let {
            callback(
                it.data?.myTickets?.map { MyTicket.fromRequestData(it)!! }?.sortedBy { it.departure },
                it.error()
            )
        }
}
