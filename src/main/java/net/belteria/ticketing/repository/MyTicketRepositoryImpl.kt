/*
 * Keeps the user's tickets in offline storage and gives each one a barcode where it can. On
 * construction it first drops invalid stored tickets, then re-saves the stored list on a coroutine
 * that switches to the default dispatcher. saveMyTickets walks each ticket, expanding credit
 * tickets into their purchased tickets, and runs setUpBarcodes on it. setUpBarcodes matches the
 * ticket's barcode against the barcode store and, for tickets that have not expired, falls back to
 * getBarcodeOnline. Only after this are the tickets passed to addNewTickets. Ticket objects and
 * the barcode store are changed in place.
 */
package net.belteria.ticketing.repository

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.common.util.concurrent.defaultDispatcher
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.extension.toMyTickets
import net.belteria.ticketing.provider.network.ShopNetworkProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProvider
import net.belteria.ticketing.provider.offline.MyTicketOfflineProvider
import net.belteria.ticketing.provider.offline.TokenOfflineProvider

/**
 * Implementation of MyTicketRepository.
 */
class MyTicketRepositoryImpl(
    override val barcodeOfflineProvider: BarcodeOfflineProvider,
    override val myTicketOfflineProvider: MyTicketOfflineProvider,
    override val shopNetworkProvider: ShopNetworkProvider?,
    override var tokenOfflineProvider: TokenOfflineProvider
) : MyTicketRepository {

    /**
     * Scope for the start-up save; its work starts on the main dispatcher until withContext moves
     * it.
     */
    private val scope = MainScope()

    /**
     * Order matters: clearInvalidTickets runs synchronously before the launched save reads the
     * stored list, so that save never sees the cleared tickets.
     */
    init {
        clearOldTickets()
        saveTickets()
    }

    private fun saveTickets() = scope.launch {
        withContext(defaultDispatcher) {
            val myTickets = myTicketOfflineProvider.myTicketsList
            // Feeds the stored tickets back through saveMyTickets, so any still lacking a barcode
            // get one from the store or the network.
            saveMyTickets(myTickets)
        }
    }

    private fun clearOldTickets() {
        myTicketOfflineProvider.clearInvalidTickets()
    }

    override val myTickets: List<MyTicket>
        get() {
            // map { it } hands callers a new list rather than the provider's own, though the
            // MyTicket objects in it are shared.
            return myTicketOfflineProvider.myTicketsList.map { it }
        }

    override fun getBarcodeForPurchaseId(purchaseId: String): String {
        return barcodeOfflineProvider.getBarcode(purchaseId)
    }

    override fun clearRepository() {
        myTicketOfflineProvider.clearTickets()
    }


    /**
     * Convert List of OrderResults to List of MyTickets.
     *
     * @param [orderResults] The list of order results.
     * @return The list of my tickets.
     */
    override fun convertOrderResultsToMyTickets(orderResults: List<OrderResult>): List<MyTicket> {

        if (orderResults.isEmpty()) {
            return emptyList()
        }
        val myTickets = mutableListOf<MyTicket>()

        // Each order result can yield several tickets, appended in order; for example, orders
        // giving 2 and 3 tickets produce a list of 5.
        orderResults.forEach { orderResult ->
            myTickets.addAll(orderResult.toMyTickets())
        }

        return myTickets
    }


    /**
     * Save my tickets and set up their barcodes, downloading them if necessary.
     *
     * @param myTickets The tickets to save.
     */
    override suspend fun saveMyTickets(myTickets: List<MyTicket>) {
        // Empty input returns before addNewTickets is called.
        if (myTickets.isEmpty()) {
            return
        }

        myTickets.forEach { myTicket ->
            if (myTicket is CreditMyTicket) {
                // Only the purchased tickets inside a credit ticket get barcode setup; the credit
                // ticket itself gets none, but is still stored whole below.
                myTicket.purchasedMyTickets.forEach { purchasedMyTicket ->
                    setUpBarcodes(purchasedMyTicket)
                }
            } else {
                setUpBarcodes(myTicket)
            }
        }

        // Runs after setup, so tickets are stored with any barcode copied or downloaded.
        myTicketOfflineProvider.addNewTickets(myTickets)

    }

    private suspend fun setUpBarcodes(myTicket: MyTicket) {
        if (myTicket.productType == "CiBo") {
            //No barcode handling for CiBo tickets
            return
        }
        if (myTicket.validTo.isEmpty()) {
            //Tickets without an end date get no barcode handling
            return
        }

        // Barcodes are keyed by orderTicketDetailId. If the ticket has one and the store does not,
        // it is stored. If the store has one and the ticket does not, it is copied onto the
        // ticket. If neither has one, a download is tried. If both have one, nothing changes.
        val savedBarcode = barcodeOfflineProvider.getBarcode(myTicket.orderTicketDetailId)
        if (myTicket.barcode.isNotEmpty() && savedBarcode.isEmpty()) {
            barcodeOfflineProvider.putBarcode(myTicket.orderTicketDetailId, myTicket.barcode)
        } else if (myTicket.barcode.isEmpty() && savedBarcode.isNotEmpty()) {
            myTicket.barcode = savedBarcode
        } else if (myTicket.barcode.isEmpty() && savedBarcode.isEmpty()) {
            val now = DateTime()
            // A validTo that fails to parse falls back to a fresh DateTime() instead of skipping
            // the ticket.
            val validTo = ISO8601Formatter.parse(myTicket.validTo) ?: DateTime()
            if (now <= validTo) {
                myTicket.let { getBarcodeOnline(it) }
            }
        }
    }


    /**
     * Try and download a barcode for the ticket and set it on the ticket in the case of success.
     *
     * @param myTicket The ticket to download a barcode for.
     */
    private suspend fun getBarcodeOnline(myTicket: MyTicket) {
        // Without stored login parameters, the ticket is left without a barcode.
        val parameters = tokenOfflineProvider.readLoginParameters() ?: return
        // The literal string "null" is rejected as well as an empty id, because the id is parsed
        // to a Long next.
        if (myTicket.orderTicketDetailId == "null" || myTicket.orderTicketDetailId.isEmpty()) return
        val orderTicketDetailId = myTicket.orderTicketDetailId.toLong()

        // A missing network provider ends the attempt with no barcode.
        val result = (shopNetworkProvider ?: return).requestQRCode(orderTicketDetailId, parameters.accessToken)
        println("MyTicketRepo 5 $result myTicket $myTicket")
        // The pair is read as barcode then error; the barcode is set only when there is no error
        // and a value is present.
        if (result.second == null && result.first != null) {
            myTicket.barcode = result.first!!
        }
    }

}
