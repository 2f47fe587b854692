/*
 * Contract for the locally cached ticket list, its pruning and merging, and the barcode store kept
 * alongside it.
 */
package net.belteria.ticketing.provider.offline

import net.belteria.ticketing.data.shop.MyTicket

interface MyTicketOfflineProvider {
    var myTicketsList: MutableList<MyTicket>
    fun clearTickets()
    fun clearInvalidTickets()
    fun addNewTickets(myTickets: List<MyTicket>)
    val barcodeOfflineProvider: BarcodeOfflineProvider
}
