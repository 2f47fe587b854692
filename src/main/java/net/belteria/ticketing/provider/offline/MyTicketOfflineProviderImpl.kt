/*
 * Caches tickets as one polymorphic JSON list in settings. The list is loaded in init and
 * rewritten by saveList after each change. addNewTickets merges incoming tickets by matching them
 * against cached entries on type-specific keys, then replaces, keeps or appends each one.
 * clearInvalidTickets drops used-up or expired tickets. The injected barcode store is kept in
 * step: pruning deletes a dropped ticket's barcode, and clearTickets clears all barcodes. Direct
 * assignment to myTicketsList is not persisted until the next saveList call.
 */
package net.belteria.ticketing.provider.offline

import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.builtins.ListSerializer

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.jsonTicketingParser
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.util.MultiplatformSettings

class MyTicketOfflineProviderImpl(override val barcodeOfflineProvider: BarcodeOfflineProvider) :
    MyTicketOfflineProvider {

    private val multiplatformSettings = MultiplatformSettings()
    private val myTicketOfflineListKey = "MyTicketOfflineListKey"

    /**
     * Mutated in place by addNewTickets and replaced wholesale by clearTickets and
     * clearInvalidTickets.
     */
    override var myTicketsList: MutableList<MyTicket>

    init {
        val myTicketOfflineListStorage = multiplatformSettings.getString(myTicketOfflineListKey)
        myTicketsList = if (myTicketOfflineListStorage.isNotEmpty()) {
            jsonTicketingParser.decodeFromString(
                ListSerializer(PolymorphicSerializer(MyTicket::class)),
                myTicketOfflineListStorage
            ) as MutableList<MyTicket>
        } else {
            mutableListOf()
        }
    }

    override fun clearTickets() {
        myTicketsList = mutableListOf()
        multiplatformSettings.remove(myTicketOfflineListKey)
        // Barcodes are cleared together with the tickets, so no stored barcode outlives its
        // ticket.
        barcodeOfflineProvider.clearBarcodes()
    }

    /**
     * An empty list removes the stored entry instead of being written.
     */
    private fun saveList() {
        if (myTicketsList.isEmpty()) {
            multiplatformSettings.remove(myTicketOfflineListKey)
            return
        }

        val myTicketListStorage = jsonTicketingParser.encodeToString(
            ListSerializer(PolymorphicSerializer(MyTicket::class)),
            myTicketsList
        )
        multiplatformSettings.setString(myTicketOfflineListKey, myTicketListStorage)
    }

    override fun clearInvalidTickets() {
        val newList = mutableListOf<MyTicket>()
        myTicketsList.forEach { myTicket: MyTicket ->

            if (myTicket is CreditMyTicket && myTicket.allowedQuota > myTicket.usedQuota) {
                newList.add(myTicket)
            } else {
                if (myTicket.validTo.isNotEmpty()) {
                    val date = DateTime()
                    // An unparseable validTo is compared against a freshly created DateTime
                    // instead.
                    val dateTicket = ISO8601Formatter.parse(myTicket.validTo) ?: DateTime()
                    if (date <= dateTicket) {
                        newList.add(myTicket)
                        return@forEach
                    }
                }
                // Reached when validTo is empty or already past. The barcode is keyed by
                // orderTicketDetailId.
                barcodeOfflineProvider.deleteBarcode(myTicket.orderTicketDetailId)
            }
        }

        myTicketsList = newList
        saveList()
    }


    override fun addNewTickets(myTickets: List<MyTicket>) {
        // There is nothing to merge, so storage is left untouched.
        if (myTickets.isEmpty()) return

        // iterate over a snapshot while myTicketsList itself is modified
        val newList = myTicketsList.toMutableList()
        for (nt in myTickets) {
            var isDuplicated = false
            for (ot in newList) {
                if (nt is CreditMyTicket && ot is CreditMyTicket && nt.orderTicketId == ot.orderTicketId) {
                    // For the same order, an equal purchasedMyTickets size counts as a duplicate
                    // and nt is skipped. A different size, for example 2 versus 3, removes the old
                    // entry and appends nt.
                    isDuplicated = nt.purchasedMyTickets.size == ot.purchasedMyTickets.size
                    if (!isDuplicated) {
                        myTicketsList.remove(ot)
                    }
                    break
                } else if (nt is PurchasedMyTicket && ot is PurchasedMyTicket && nt.productType != "CiBo" && ot.productType != "CiBo" && nt.orderTicketDetailId == ot.orderTicketDetailId) {
                    // The new copy brings a barcode the cached one lacks, so it replaces the
                    // cached one.
                    if (nt.barcode.isNotEmpty() && ot.barcode.isEmpty()) {
                        myTicketsList.remove(ot)
                        break
                    }
                    if (nt.canceled != ot.canceled || nt.refunded != ot.refunded) {
                        val replaceBarcode = nt.barcode.isEmpty()
                        // Keeps the cached barcode when the updated status arrives without one.
                        if (replaceBarcode) nt.barcode = ot.barcode
                        myTicketsList.remove(ot)
                        break
                    }
                } else if (nt is PurchasedMyTicket && ot is PurchasedMyTicket && nt.productType == "CiBo" && ot.productType == "CiBo" && nt.ticketId == ot.ticketId) {
                    if (nt.tracking != ot.tracking) {
                        myTicketsList.remove(ot)
                        break
                    }
                } else {
                    continue
                }
                // A match that triggered no replacement keeps the cached entry and discards nt.
                isDuplicated = true
                break
            }

            // Unmatched tickets, and replacements for removed entries, are appended at the end, so
            // list order can change.
            if (!isDuplicated) {
                myTicketsList.add(nt)
            }
        }

        // Saves once, after all incoming tickets are merged.
        saveList()
    }
}
