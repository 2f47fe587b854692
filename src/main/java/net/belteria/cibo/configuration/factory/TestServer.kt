/*
 * Recognizes test backends by host name.
 */
package net.belteria.cibo.configuration.factory

object TestServer {
    val urls = listOf(
        "app-test.vendor.example",
        "backend01-test.operator.example",
        "backend11-test.operator.example",
        "service-test.demo.vendor.example",
        "service-test.vendor.example",
        "service-test2.vendor.example"
    )

    /**
     * Substring match: any URL that contains a listed host counts, whatever its scheme or path.
     */
    fun isTestServer(url: String) = urls.any { url.contains(it) }
}
