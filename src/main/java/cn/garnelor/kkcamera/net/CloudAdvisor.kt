/*
 * Sends one frame and the local scene signals to a cloud advisor as a JSON POST and returns the
 * single advice string it answers with. The endpoint comes from a system property that is read on
 * each call. If it is unset, no request is made and the result is null; a non-2xx reply throws
 * IOException, and a blank or absent advice field also gives null.
 */
package cn.garnelor.kkcamera.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 云端 AI 摄影师：把抽帧（base64 JPEG）和本地场景信号发给云端顾问，取回一句拍摄建议。
 *
 * 顾问地址是设置项 [ENDPOINT_SETTING]（系统属性）；未设置时不发请求，返回 null。
 */
object CloudAdvisor {
    const val ENDPOINT_SETTING = "kkcamera.cloud.url"
    private const val TIMEOUT_MS = 8000

    /**
     * 阻塞请求，需在后台线程调用。返回建议文字，没有建议时返回 null；
     * 网络错误或非 2xx 应答抛出异常。
     */
    fun reviewFrame(jpegBase64: String, scene: String, brightness: Float, beginner: Boolean): String? {
        val endpoint = System.getProperty(ENDPOINT_SETTING) ?: return null
        val body = JSONObject()
            .put("image", jpegBase64)
            .put("scene", scene)
            .put("brightness", brightness.toDouble())
            .put("beginner", beginner)
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Kotlin's toByteArray() encodes as UTF-8 by default, which matches the charset
            // declared in the header above.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            if (conn.responseCode !in 200..299) throw IOException("cloud advisor answered HTTP ${conn.responseCode}")
            val answer = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // optString gives "" when advice is absent, and ifBlank turns that, or whitespace-only
            // text, into null.
            return answer.optString("advice").ifBlank { null }
        } finally {
            conn.disconnect()
        }
    }
}
