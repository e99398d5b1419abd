/*
 * Stand-in for the cloud photographer service, which can't be had here. A small HTTP server on
 * loopback: POST a JSON body {image: base64 JPEG, scene, brightness, beginner} and it answers
 * {advice}, computed from the decoded picture's tones and the posted values. Started in-process by
 * the start command and the tests; the app finds it through the kkcamera.cloud.url setting.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONObject

class CloudAdvisorServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/review"

    init {
        server.createContext("/review") { exchange ->
            val (status, body) = try {
                val request = JSONObject(exchange.requestBody.bufferedReader().readText())
                200 to JSONObject().put("advice", advise(request)).toString()
            } catch (e: Exception) {
                400 to JSONObject().put("error", e.toString()).toString()
            }
            respond(exchange, status, body)
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun advise(request: JSONObject): String {
        val bytes = Base64.getDecoder().decode(request.getString("image"))
        val picture = ImageIO.read(ByteArrayInputStream(bytes)) ?: throw IllegalArgumentException("not a JPEG")
        var sum = 0.0; var highlights = 0; var shadows = 0
        val pixels = picture.width * picture.height
        for (y in 0 until picture.height) for (x in 0 until picture.width) {
            val c = picture.getRGB(x, y)
            val luma = (0.299 * (c shr 16 and 0xFF) + 0.587 * (c shr 8 and 0xFF) + 0.114 * (c and 0xFF)) / 255
            sum += luma
            if (luma > 0.95) highlights++
            if (luma < 0.08) shadows++
        }
        val mean = (sum / pixels * 100).toInt()
        val tip = when {
            highlights * 5 > pixels -> "高光溢出 ${highlights * 100 / pixels}%，压 0.7EV 保住亮部"
            shadows * 5 > pixels * 2 -> "暗部占 ${shadows * 100 / pixels}%，补光或把 ISO 提到 800"
            else -> "影调均衡，保持当前曝光"
        }
        val measured = (request.getDouble("brightness") * 100).toInt()
        val beginner = if (request.optBoolean("beginner")) "，稳住手再按快门" else ""
        return "${request.getString("scene")}，画面亮度 $mean%（本机测得 $measured%）：$tip$beginner"
    }
}

internal fun respond(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}
