/*
 * Builds a ticket manager wired to the given shop, trip-planning and personalization backends, and
 * exposes the log file details. A create call first adds a DEBUG-level log appender for the
 * context, then builds a VRRTicketManager and sets its two product list URLs before returning it.
 */
package net.belteria.ticketing

import android.content.Context
import net.belteria.common.logger.LogFileInfo
import net.belteria.common.logger.LoggingLevel
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend
import net.belteria.ticketing.util.LogFileHelper

object TicketManagerFactory {

    /**
     * creates the VRR-Implementation of TicketManager
     *
     * @param customerKey your belteria customer-key
     *
     * @param ctx the context used to set up the log file
     */
    fun create(
        customerKey: String,
        personalizationBackend: PersonalizationBackend,
        shopBackend: ShopBackend,
        efaBackend: EfaBackend,
        directProductListUrl: String,
        fromTripProductListUrl: String,
        ctx: Context
    ): TicketManager {
        // The Android context is wrapped in the library's own Context type, and the appender is
        // added before the manager is built.
        LogFileHelper(net.belteria.common.util.Context(ctx)).addAppender(LoggingLevel.DEBUG)

        val ticketManager = VRRTicketManager(
            shopBackend = shopBackend,
            efaBackend = efaBackend,
            personalizationBackend = personalizationBackend
        )

        // The trip-result URL is stored in productNaListUrl, whose name differs from its
        // parameter, so keep this mapping when editing.
        ticketManager.productDirectListUrl = directProductListUrl
        ticketManager.productNaListUrl = fromTripProductListUrl

        return ticketManager
    }

    /**
     * Builds a new LogFileHelper for the context on each call and returns its logFileInfo.
     */
    fun logFileInfo(ctx: android.content.Context): LogFileInfo =
        LogFileHelper(net.belteria.common.util.Context(ctx)).logFileInfo
}
