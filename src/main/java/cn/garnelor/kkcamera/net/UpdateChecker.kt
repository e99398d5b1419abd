/*
 * Checks a release feed for a build newer than the installed one. checkWithCallback reads the
 * installed versionCode on the calling thread, runs fetchLatest on a new thread and posts the
 * result to the main looper, where exactly one of the three callbacks runs. fetchLatest does a
 * blocking GET and maps the feed JSON into UpdateInfo. showUpdateDialog then shows its notes and
 * opens downloadUrl with an ACTION_VIEW intent.
 */
package cn.garnelor.kkcamera.net

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import cn.garnelor.kkcamera.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** 更新源描述的最新版本。 */
data class UpdateInfo(
    val latestVersion: String,
    val versionCode: Long,
    val notes: String,
    val downloadUrl: String,
)

/**
 * 手动检查更新：后台拉取更新源的最新版本描述，与已安装版本（versionCode）比较，
 * 在主线程回调三者之一。更新源地址是设置项 [FEED_SETTING]（系统属性）。
 */
object UpdateChecker {
    const val FEED_SETTING = "kkcamera.update.url"
    private const val TIMEOUT_MS = 8000

    fun checkWithCallback(
        context: Context,
        onUpdateAvailable: (UpdateInfo) -> Unit,
        onNoUpdate: () -> Unit,
        onCheckFailed: (Throwable) -> Unit,
    ) {
        val installed = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0))
        val main = Handler(Looper.getMainLooper())
        Thread {
            // runCatching turns every throwable from fetchLatest into a failure passed to
            // onCheckFailed instead of ending the thread. That includes an unset feed, a non-2xx
            // code and a JSONException.
            val result = runCatching { fetchLatest() }
            main.post {
                // The comparison is strictly greater: with an installed code of 4, a feed code of
                // 5 offers the update, while 4 or lower reports no update.
                result.fold(
                    { if (it.versionCode > installed) onUpdateAvailable(it) else onNoUpdate() },
                    onCheckFailed,
                )
            }
        }.start()
    }

    private fun fetchLatest(): UpdateInfo {
        // Unlike CloudAdvisor, an unset address here is an error, so the user sees a failed check
        // rather than silence.
        val feed = System.getProperty(FEED_SETTING) ?: throw IOException("no update feed set")
        val conn = URL(feed).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            if (conn.responseCode !in 200..299) throw IOException("update feed answered HTTP ${conn.responseCode}")
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // getString and getLong throw when versionName, versionCode or downloadUrl is absent,
            // which fails the check; notes is optional and becomes "".
            return UpdateInfo(
                latestVersion = json.getString("versionName"),
                versionCode = json.getLong("versionCode"),
                notes = json.optString("notes"),
                downloadUrl = json.getString("downloadUrl"),
            )
        } finally {
            conn.disconnect()
        }
    }

    fun showUpdateDialog(context: Context, info: UpdateInfo) {
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.update_available, info.latestVersion))
            .setMessage(info.notes)
            .setPositiveButton("去下载") { _, _ ->
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
