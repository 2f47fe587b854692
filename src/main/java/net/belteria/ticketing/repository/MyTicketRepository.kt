/*
 * Declares the ticket repository contract: the offline and network providers it draws on, a read
 * of stored tickets, barcode lookup by purchase id, saving tickets, turning order results into
 * tickets and clearing stored tickets.
 */
package net.belteria.ticketing.repository

import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.provider.network.ShopNetworkProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProvider
import net.belteria.ticketing.provider.offline.MyTicketOfflineProvider
import net.belteria.ticketing.provider.offline.TokenOfflineProvider

interface MyTicketRepository {

    val tokenOfflineProvider: TokenOfflineProvider
    /**
     * Nullable, so implementations must handle having no network provider and skip any online
     * step.
     */
    val shopNetworkProvider: ShopNetworkProvider?
    val myTicketOfflineProvider: MyTicketOfflineProvider
    val barcodeOfflineProvider: BarcodeOfflineProvider
    val myTickets: List<MyTicket>

    fun getBarcodeForPurchaseId(purchaseId: String): String

    suspend fun saveMyTickets(myTickets: List<MyTicket>)

    fun convertOrderResultsToMyTickets(orderResults: List<OrderResult>): List<MyTicket>

    fun clearRepository()

}
