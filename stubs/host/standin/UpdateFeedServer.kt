/*
 * Stand-in for the app's update server, which can't be had here. A small HTTP server on loopback
 * that serves, at /latest.json, the release description it is given when started. Started
 * in-process by the start command and the tests; the app finds it through the kkcamera.update.url
 * setting.
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class UpdateFeedServer(versionCode: Int, versionName: String, notes: String, downloadUrl: String, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/latest.json"

    init {
        val release = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("notes", notes).put("downloadUrl", downloadUrl).toString()
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/latest.json") respond(exchange, 200, release)
            else respond(exchange, 404, "{}")
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)
}
