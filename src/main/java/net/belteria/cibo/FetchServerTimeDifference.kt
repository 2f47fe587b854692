/*
 * Gets the server clock difference from a HEAD request to the shop's check-in URL, saves it in the
 * config and reports it.
 */
package net.belteria.cibo

import net.belteria.cibo.util.timeDifference
import net.belteria.common.http.HTTPClient
import net.belteria.common.http.HTTPMethod
import net.belteria.common.http.HTTPRequest

internal suspend fun fetchServerTimeDifference(
    callback: (Int) -> Unit,
    impl: ControllerImpl
) {
    // A response with no difference is saved and reported as 0; a thrown error reports 0 without
    // saving anything.
    callback(
        runCatching {
            (HTTPClient()
                .runAsync(
                    HTTPRequest("${impl.config.shopUrl}/CiCo/CheckIn", mutableMapOf(), HTTPMethod.HEAD)
                )
                .timeDifference() ?: 0)
                .also { impl.config.timeDifference = it }
        }.getOrDefault(0)
    )
}
