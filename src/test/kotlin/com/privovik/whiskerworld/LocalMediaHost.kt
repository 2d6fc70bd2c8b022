package com.privovik.whiskerworld

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * The media host on 127.0.0.1 for tests and the launcher: it serves what each test puts under a
 * path (404 for the rest) and points the app's playlist and update URLs at itself. At the end it
 * closes the activities that the test started.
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

    /**
     * The app goes first, so that nothing it started outlives the host or the test. Then the main
     * looper runs dry with frames unpaused: Compose's UI dispatcher is shared by every test in
     * this JVM, and a frame it waits for must come before Robolectric resets the looper.
     */
    public override fun after() {
        launched.forEach { it.pause().stop().destroy() }
        launched.clear()
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idle()
        server.stop(0)
    }
}
