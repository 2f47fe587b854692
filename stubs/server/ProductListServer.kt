/*
 * Stand-in for the static host of the product lists (`MS_STATIC/region/products/classic/{dv,na}.json`)
 * that TicketManagerFactory.create is pointed at, which can't be had here. It serves the JSON files
 * of a folder (by default products/ beside this file) by their path, ignoring the `?_{seconds}`
 * suffix the client adds against caches.
 */
package server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/**
 * A local file host on 127.0.0.1 and a free port; `url("dv.json")` is the address of a list.
 */
class ProductListServer(private val folder: File = File("stubs/server/products")) {
    private var server: HttpServer? = null

    /** `http://127.0.0.1:{port}`, once started. */
    val baseAddress: String get() = "http://127.0.0.1:${port}"

    val port: Int get() = server?.address?.port ?: error("not started")

    /** The address of the list [name] in the folder. */
    fun url(name: String): String = "$baseAddress/$name"

    fun start(): ProductListServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { exchange ->
                try {
                    val file = File(folder, exchange.requestURI.path.trimStart('/')).canonicalFile
                    // only files inside the folder, and only reads
                    if (exchange.requestMethod != "GET" || !file.path.startsWith(folder.canonicalPath) || !file.isFile) {
                        StubHttp.respond(exchange, 404, "")
                    } else {
                        StubHttp.respond(exchange, 200, file.readText(), "application/json")
                    }
                } finally {
                    exchange.close()
                }
            }
            it.start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
