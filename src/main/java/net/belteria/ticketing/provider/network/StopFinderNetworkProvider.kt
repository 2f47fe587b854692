/*
 * Declares stop lookup by free text against a replaceable EFA with extra request parameters, as
 * both a suspend call and a blocking call.
 */
package net.belteria.ticketing.provider.network

import kotlinx.serialization.Serializable
import net.belteria.efa.model.EFA
import net.belteria.efa.model.Location

@Serializable
abstract class StopFinderNetworkProvider {
    companion object {}

    abstract var efa: EFA
    abstract var additionalParameters: Map<String, String>

    abstract suspend fun requestStopsWithText(searchText: String): List<Location>?
    @Throws(InterruptedException::class)
    abstract fun requestStopsWithTextSync(searchText: String): List<Location>?
}
