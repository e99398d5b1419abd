/*
 * Installs a process-wide uncaught-exception handler that writes one JSON report per crash into an
 * app-private directory, then passes the exception on to whichever handler was installed before.
 * init must run before crashes can be captured. getCrashLogsDir creates the directory on demand
 * and is shared by init, writeCrash and pendingCount. pendingCount counts files whose names begin
 * with crash_, the prefix writeCrash gives every report.
 */
package cn.garnelor.kkcamera

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * 轻量崩溃日志。
 *
 * 捕获未处理异常后将信息以 JSON 写入应用内部目录（filesDir/crash_logs/），
 * 不做上传，仅供本地查看。
 */
object CrashLogger {
    private const val DIR_NAME = "crash_logs"

    fun init(context: Context) {
        // 确保目录存在
        getCrashLogsDir(context)
        // The previous handler is captured before it is replaced so the chain continues; without
        // forwarding, the earlier handler's behaviour would be skipped.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                writeCrash(context, thread, throwable)
            } catch (_: Throwable) {
                // 写崩溃日志本身不能再抛
            }
            // 交给之前的处理器继续处理
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun getCrashLogsDir(context: Context): File {
        val dir = File(context.filesDir, DIR_NAME)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun writeCrash(context: Context, thread: Thread, throwable: Throwable) {
        // The file name uses the device's local time to the second, while the "time" field below
        // is written in UTC.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val logFile = File(getCrashLogsDir(context), "crash_$ts.json")

        val stackTrace = Log.getStackTraceString(throwable)
        val json = JSONObject().apply {
            put(
                "time",
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .format(Date())
            )
            put("appVersion", BuildConfig.VERSION_NAME)
            put("versionCode", BuildConfig.VERSION_CODE)
            put("buildTime", BuildConfig.BUILD_TIME)
            put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("androidVersion", Build.VERSION.RELEASE)
            put("sdkInt", Build.VERSION.SDK_INT)
            put("thread", thread.name)
            put("exception", throwable.javaClass.name)
            put("message", throwable.message ?: "")
            // Only the first 8000 characters of the stack trace are kept.
            put("stackTrace", stackTrace.take(8000))
        }
        logFile.writeText(json.toString())
    }

    /** 列出待查看的崩溃日志数量 */
    fun pendingCount(context: Context): Int {
        // listFiles returns null when the directory can't be listed, which is reported as 0.
        return getCrashLogsDir(context).listFiles { f -> f.name.startsWith("crash_") }?.size ?: 0
    }

}
