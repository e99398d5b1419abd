/*
 * A settings screen that stores a cloud on/off choice in shared preferences, shows the version
 * name, build time and number of crash logs, and runs a manual update check. checkForUpdate
 * disables the button and shows a checking label. Each UpdateChecker callback then re-enables it
 * with a result label, so clicks are ignored while a check is pending.
 */
package cn.garnelor.kkcamera

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cn.garnelor.kkcamera.net.UpdateChecker

class SettingsActivity : AppCompatActivity() {

    private lateinit var cloudSwitch: Switch
    private lateinit var versionText: TextView
    private lateinit var checkUpdateBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        title = getString(R.string.settings_title)

        cloudSwitch = findViewById(R.id.cloudSwitch)
        versionText = findViewById(R.id.versionText)
        checkUpdateBtn = findViewById(R.id.checkUpdateBtn)

        // 云端选项：本地偏好持久化
        val prefs = getSharedPreferences("kk_camera", Context.MODE_PRIVATE)
        // Defaults to off when the key has never been written; every toggle is written back with
        // apply(), which saves asynchronously.
        cloudSwitch.isChecked = prefs.getBoolean("cloud_enabled", false)
        cloudSwitch.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("cloud_enabled", checked).apply()
        }

        // 版本号展示
        versionText.text = "${getString(R.string.version_label)} ${versionName()}" +
                "\n构建时间: ${BuildConfig.BUILD_TIME}" +
                if (CrashLogger.pendingCount(this) > 0) {
                    "\n⚠️ 有 ${CrashLogger.pendingCount(this)} 份崩溃日志待查看"
                } else ""

        // 手动检查更新
        checkUpdateBtn.setOnClickListener { checkForUpdate() }
    }

    private fun checkForUpdate() {
        checkUpdateBtn.isEnabled = false
        checkUpdateBtn.text = getString(R.string.update_checking)

        // Each of the three callbacks re-enables the button and sets its own label; only the
        // update-available path also opens the update dialog.
        UpdateChecker.checkWithCallback(
            this,
            onUpdateAvailable = { info ->
                checkUpdateBtn.isEnabled = true
                checkUpdateBtn.text = getString(R.string.update_available, info.latestVersion)
                UpdateChecker.showUpdateDialog(this, info)
            },
            onNoUpdate = {
                checkUpdateBtn.isEnabled = true
                checkUpdateBtn.text = getString(R.string.update_uptodate)
            },
            onCheckFailed = { _ ->
                checkUpdateBtn.isEnabled = true
                checkUpdateBtn.text = getString(R.string.update_failed_retry)
            },
        )
    }

    /**
     * Returns "?" when versionName is null or the package lookup throws.
     */
    private fun versionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    } catch (_: Throwable) { "?" }
}
