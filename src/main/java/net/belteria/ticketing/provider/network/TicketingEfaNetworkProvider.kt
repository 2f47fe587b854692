/*
 * Declares tariff and ticket lookups against an EFA: ticket details, stop zones, ticket products
 * and types, tariff areas and product instances. Four of the six methods take a tariff code and a
 * DateTime, and requestStopZone takes a DateTime as well.
 */
package net.belteria.ticketing.provider.network

import kotlinx.serialization.Serializable
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.DateTime
import net.belteria.efa.model.EFA
import net.belteria.ticketing.data.ProductInstance
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.ZoneInfo

/**
 * Subclasses query the EFA named by defaultEfa and report failures through the paired BelteriaError.
 */
@Serializable
abstract class TicketingEfaNetworkProvider {
    companion object {}

    abstract var defaultEfa: EFA

    /**
     * relationId defaults to null, so callers may leave it out.
     */
    abstract suspend fun requestTicketDetails(tariff: String, ticketId: String, dateTime: DateTime, relationId: String? = null): Pair<TicketDetail?, BelteriaError?>
    abstract suspend fun requestStopZone(priceLevel: String, name_szi: String, dateTime: DateTime): Pair<List<ZoneInfo>?, BelteriaError?>
    abstract suspend fun requestTicketProduct(tariff: String, dateTime: DateTime, ticketID: String): Pair<List<TicketDetail>?, BelteriaError?>
    abstract suspend fun requestTicketType(tariff: String, dateTime: DateTime, type: String): Pair<List<TicketDetail>?, BelteriaError?>
    /**
     * startTariffArea defaults to null and can be left out.
     */
    abstract suspend fun requestTariffArea(tariff: String, dateTime: DateTime, ticketID: String, priceLevel: String, startTariffArea: String? = null): Pair<List<TicketDetail>?, BelteriaError?>
    /**
     * This is the only method here that does not return a Pair, so callers get no BelteriaError
     * from it.
     */
    abstract suspend fun requestProductInstance(priceLevel: String, productId: String, tariffAuthority: String): List<ProductInstance>?
}
