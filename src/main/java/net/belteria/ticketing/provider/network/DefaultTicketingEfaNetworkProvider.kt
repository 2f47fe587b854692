/*
 * Fetches ticketing data from an EFA backend. Each suspend method fills a fresh request generator
 * with its arguments, has it build a URL against defaultEfa, runs the matching request object and
 * unpacks the response. The only shared state is defaultEfa, which every method reads at call
 * time, so the calls need no particular order and a reassigned defaultEfa affects only later
 * requests. Apart from requestProductInstance, which returns a nullable list, each method returns
 * a Pair where at most one side is non-null: either data with a null error, or null with an error
 * from the request or from this class.
 */
package net.belteria.ticketing.provider.network

import kotlinx.serialization.Serializable

import net.belteria.common.error.BelteriaError
import net.belteria.common.http.base.Request
import net.belteria.common.util.DateTime
import net.belteria.efa.http.generator.ProductInstanceRequestGenerator
import net.belteria.efa.http.generator.StopZoneRequestGenerator
import net.belteria.efa.http.generator.TicketDetailsRequestGenerator
import net.belteria.efa.model.EFA
import net.belteria.ticketing.data.ProductInstance
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.ZoneInfo
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.efa.ProductInstanceRequest
import net.belteria.ticketing.http.efa.StopZoneRequest
import net.belteria.ticketing.http.efa.TariffAreaRequest
import net.belteria.ticketing.http.efa.TicketDetailsRequest
import net.belteria.ticketing.http.efa.TicketProductRequest
import net.belteria.ticketing.http.efa.TicketTypeRequest
import net.belteria.ticketing.http.generator.TariffAreaRequestGenerator
import net.belteria.ticketing.http.generator.TicketProductRequestGenerator
import net.belteria.ticketing.http.generator.TicketTypeRequestGenerator

@Serializable
class DefaultTicketingEfaNetworkProvider(override var defaultEfa: EFA) :
    TicketingEfaNetworkProvider() {

    /**
     * Product Instance RequestGenerator
     */
    override suspend fun requestProductInstance(
        priceLevel: String,
        productId: String,
        tariffAuthority: String
    ): List<ProductInstance>? {
        val productInstanceRequest = ProductInstanceRequest()
        val productInstanceRequestGenerator = ProductInstanceRequestGenerator()
        // also returns the same generator and is used here only for its side effects; the
        // properties must be set before request(defaultEfa) is called, because the URL is built
        // from them.
        productInstanceRequestGenerator.also {
            it.priceLevel = priceLevel
            it.productId = productId
            it.tariffAuthority = tariffAuthority
        }
        // A failed request yields null here, so a null result doesn't tell a transport error from
        // an empty answer, unlike the Pair-returning methods below.
        val resultProductInstance = productInstanceRequest.run(fullUrl = productInstanceRequestGenerator.request(defaultEfa)).data
        // Both a missing data object and a missing instances list give null.
        return resultProductInstance?.instances
    }

    /**
     * ZoneInfo RequestGenerator
     */
    override suspend fun requestStopZone(
        priceLevel: String,
        name_szi: String,
        dateTime: DateTime
    ): Pair<List<ZoneInfo>?, BelteriaError?> {
        val stopZoneRequest = StopZoneRequest()
        val stopZoneRequestGenerator = StopZoneRequestGenerator()
        stopZoneRequestGenerator.also {
            it.priceLevel = priceLevel
            it.name_szi = name_szi
            it.dateTime = dateTime
        }

        // Success needs both a null error() and non-null data; if error() is null while data is
        // also null, the else branch returns Pair(null, null).
        val result = stopZoneRequest.run(fullUrl = stopZoneRequestGenerator.request(defaultEfa))
        val error = result.error()
        return if (error == null && result.data != null) {
            val resultData = result.data
            // Only the first instance's zoneInfos are kept and any further instances are dropped;
            // an empty instance list or a missing zoneInfos gives Pair(null, null).
            val zoneInfo = resultData?.instances?.firstOrNull()?.zoneInfos
            Pair(zoneInfo, null)
        } else {
            Pair(null, error)
        }
    }

    /**
     * TicketDetail RequestGenerator
     */
    override suspend fun requestTicketDetails(
        tariff: String,
        ticketId: String,
        dateTime: DateTime,
        relationId: String?
    ): Pair<TicketDetail?, BelteriaError?> {

        val ticketDetailsRequest = TicketDetailsRequest()
        val ticketDetailsRequestGenerator = TicketDetailsRequestGenerator()
        ticketDetailsRequestGenerator.also {
            // The tariff is lowercased before use, so "ABC" and "abc" produce the same request;
            // Kotlin's lowercase() uses the invariant locale, so the device language doesn't
            // change the result.
            it.tariff = tariff.lowercase()
            it.ticketID = ticketId
            it.dateTime = dateTime
            it.relationId = relationId
        }
        val result = ticketDetailsRequest.run(fullUrl = ticketDetailsRequestGenerator.request(defaultEfa))
        val error = result.error()

        return if (error == null && result.data != null) {
            // A response without a ticket detail gives a null detail with a null error, so callers
            // must handle Pair(null, null).
            val ticketDetail = result.data.ticketDetail
            Pair(ticketDetail, null)
        } else {
            Pair(null, error)
        }
    }

    /**
     * TicketType RequestGenerator
     */
    override suspend fun requestTicketType(
        tariff: String,
        dateTime: DateTime,
        type: String
    ): Pair<List<TicketDetail>?, BelteriaError?> {
        val ticketTypeRequest = TicketTypeRequest()
        val ticketTypeRequestGenerator = TicketTypeRequestGenerator()

        ticketTypeRequestGenerator.also {
            // Lowercased as in requestTicketDetails, so mixed-case tariffs map to one request.
            it.tariff = tariff.lowercase()
            it.type = type
            it.dateTime = dateTime
        }

        val result = ticketTypeRequest.run(fullUrl = ticketTypeRequestGenerator.request(defaultEfa))
        val error = result.error()

        return if (error == null && result.data != null) {
            val ticketDetails = result.data.ticketDetails
            // The !! expects a list whenever data is present; a null list throws
            // NullPointerException instead of returning a pair. An empty list becomes a
            // TicketDetailsNotAvailable error, so a successful pair always holds at least one
            // detail.
            if (ticketDetails!!.isEmpty()) {
                Pair(null, TicketingError(TicketingErrorCodes.TicketDetailsNotAvailable.code, ""))
            } else {
                Pair(ticketDetails, null)
            }
        } else {
            Pair(null, error)
        }
    }

    /**
     * TicketProduct RequestGenerator
     */
    override suspend fun requestTicketProduct(
        tariff: String,
        dateTime: DateTime,
        ticketID: String
    ): Pair<List<TicketDetail>?, BelteriaError?> {
        val ticketProductRequest = TicketProductRequest()
        val ticketProductRequestGenerator = TicketProductRequestGenerator()

        ticketProductRequestGenerator.also {
            // Lowercased like the other tariff-based requests.
            it.tariff = tariff.lowercase()
            it.ticketID = ticketID
            it.dateTime = dateTime
        }

        val result = ticketProductRequest.run(fullUrl = ticketProductRequestGenerator.request(defaultEfa))
        val error = result.error()

        return if (error == null && result.data != null) {
            val ticketDetails =
                result.data.ticketDetails
            // Same rule as in requestTicketType: a null list throws at the !!, and an empty list
            // is reported as TicketDetailsNotAvailable rather than as an empty success.
            if (ticketDetails!!.isEmpty()) {
                Pair(null, TicketingError(TicketingErrorCodes.TicketDetailsNotAvailable.code, ""))
            } else {
                Pair(ticketDetails, null)
            }
        } else {
            Pair(null, error)
        }
    }

    /**
     * TariffArea RequestGenerator
     */
    override suspend fun requestTariffArea(
        tariff: String,
        dateTime: DateTime,
        ticketID: String,
        priceLevel: String,
        startTariffArea: String?
    ): Pair<List<TicketDetail>?, BelteriaError?> {
        val tariffAreaRequest = TariffAreaRequest()
        val tariffAreaRequestGenerator = TariffAreaRequestGenerator()

        tariffAreaRequestGenerator.also {
            it.tariff = tariff.lowercase()
            it.ticketID = ticketID
            it.dateTime = dateTime
            it.priceLevel = priceLevel
            // startTariffArea is the only optional argument of this request and is handed to the
            // generator unchanged, including when it is null.
            it.startTariffArea = startTariffArea
        }

        val result = tariffAreaRequest.run(fullUrl = tariffAreaRequestGenerator.request(defaultEfa))
        val error = result.error()

        return if (error == null && result.data != null) {
            val ticketDetails = result.data.ticketDetails
            // Same rule as in the other list requests: a null list throws at the !!, and an empty
            // list turns into a TicketDetailsNotAvailable error. For example, a response with zero
            // details gives Pair(null, error), while one detail gives Pair(list, null).
            if (ticketDetails!!.isEmpty()) {
                Pair(null, TicketingError(TicketingErrorCodes.TicketDetailsNotAvailable.code, ""))
            } else {
                Pair(ticketDetails, null)
            }
        } else {
            Pair(null, error)
        }
    }
}
