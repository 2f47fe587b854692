package net.belteria.common.http

/**
 * A URL scheme and its default port, which URLBuilder leaves out of the URL.
 */
data class URLProtocol(val name: String, val defaultPort: Int) {

    companion object {
        val HTTP = URLProtocol("http", 80)
        val HTTPS = URLProtocol("https", 443)

        /**
         * The keys are lowercase, so createOrDefault lowercases first. For example, "HTTPS" gives
         * HTTPS with port 443, and "ftp" gives a new protocol with port 0.
         */
        private val byName = listOf(HTTP, HTTPS).associateBy { it.name }

        /**
         * The known protocol of that name (any case), else a new one without a default port.
         */
        fun createOrDefault(name: String): URLProtocol =
            name.lowercase().let { byName[it] ?: URLProtocol(it, 0) }
    }
}
