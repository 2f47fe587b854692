/*
 * Starts a loopback HTTP server for one test and adds helpers to read a request body and send a
 * JSON reply; the server runs from construction until close.
 */
package net.belteria.common

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * HTTP server of a test on 127.0.0.1 and a free port; handle answers each request.
 */
class TestServer(handle: (HttpExchange) -> Unit) : AutoCloseable {
    /**
     * Port 0 lets the system choose a free port, which is read back through address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // use closes each exchange once handle returns or throws.
        createContext("/") { exchange -> exchange.use(handle) }
        start()
    }
    val hostAndPort get() = "127.0.0.1:${server.address.port}"
    val url get() = "http://$hostAndPort"
    override fun close() = server.stop(0)
}

fun HttpExchange.body(): String = requestBody.readBytes().decodeToString()

fun HttpExchange.respond(status: Int, body: String) {
    responseHeaders.add("Content-Type", "application/json")
    val bytes = body.encodeToByteArray()
    // A length of -1 tells HttpServer there is no body; 0 would mean a chunked one.
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.write(bytes)
}

/** An address where nothing listens. */
fun refusedUrl(): String = "http://127.0.0.1:${ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }}"
