package com.privovik.whiskerworld

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.rules.ExternalResource

/**
 * The media host on 127.0.0.1 for tests and the launcher: it serves what each test puts under a
 * path (404 for the rest) and points the app's playlist and update URLs at itself.
 */
class LocalMediaHost : ExternalResource() {
    private lateinit var server: HttpServer
    private val routes = ConcurrentHashMap<String, Pair<Int, ByteArray>>()

    /** Every path requested, in order. */
    val requests = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun serve(path: String, body: ByteArray, code: Int = 200) {
        routes[path] = code to body
    }

    fun serve(path: String, body: String, code: Int = 200) = serve(path, body.toByteArray(), code)

    public override fun before() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests += path
            val (code, body) = routes[path] ?: (404 to ByteArray(0))
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("whiskerworld.playlistUrl", "$baseUrl/playlist.json")
        System.setProperty("whiskerworld.lanPlaylistUrl", "$baseUrl/lan/playlist.json")
        System.setProperty("whiskerworld.updateManifestUrl", "$baseUrl/update.json")
    }

    public override fun after() {
        server.stop(0)
    }
}
