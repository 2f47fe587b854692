/*
 * Searches an EFA server for stops matching free text. The suspend method builds and runs the
 * request, and the sync method wraps that same call by launching it on the default dispatcher and
 * blocking the caller until it ends.
 */
package net.belteria.ticketing.provider.network

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.Request
import net.belteria.common.util.concurrent.defaultDispatcher
import net.belteria.common.util.concurrent.runBlocking
import net.belteria.efa.http.generator.StopFinderRequestGenerator
import net.belteria.efa.http.request.StopFinderRequest
import net.belteria.efa.model.EFA
import net.belteria.efa.model.Location

@Serializable
class DefaultStopFinderNetworkProvider(override var efa: EFA,
                                       override var additionalParameters: Map<String, String> = emptyMap()): StopFinderNetworkProvider() {


    companion object {}

    override suspend fun requestStopsWithText(searchText: String): List<Location>? {
        val request = StopFinderRequest()
        // The generator's additionalParameters are overwritten with this provider's map before the
        // URL is built against efa, so every search carries them.
        val url = StopFinderRequestGenerator.fromTextSearch(searchText, true).apply {
            this.additionalParameters = this@DefaultStopFinderNetworkProvider.additionalParameters
        }.request(efa)

        // Yields null when the response holds no data.
        return request.run(fullUrl = url).data?.locations
    }

    @Throws(InterruptedException::class)
    override fun requestStopsWithTextSync(searchText: String): List<Location>? {
        var result : List<Location>? = null
        var job = GlobalScope.launch(defaultDispatcher) {
            result = requestStopsWithText(searchText)
        }
        // Blocks until the launched job completes, so result is read only after the assignment
        // inside it.
        runBlocking { job.join() }
        return result
    }
}
