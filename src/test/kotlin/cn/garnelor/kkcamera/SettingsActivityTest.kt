/*
 * Robolectric tests of SettingsActivity opened the way a user reaches it: through MainActivity's
 * settings button and the intent it starts. They cover the stored cloud switch, the version text
 * with its crash log count, and the three outcomes of the update check button. The checks run
 * against a local feed server whose address goes in FEED_SETTING, which is cleared after each
 * test.
 */
package cn.garnelor.kkcamera

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.garnelor.kkcamera.net.UpdateChecker
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.UpdateFeedServer

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @After fun clearFeed() { System.clearProperty(UpdateChecker.FEED_SETTING) }

    private fun openSettings(): SettingsActivity {
        val app = RuntimeEnvironment.getApplication()
        // Privacy is marked accepted so no notice dialog sits over main or competes as the latest
        // dialog.
        app.getSharedPreferences("kk_camera", 0).edit().putBoolean("privacy_accepted", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.settingsBtn).performClick()
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    @Test
    fun cloudSwitchIsStoredAndVersionShowsPendingCrashLogs() {
        // One log file is seeded before settings opens, so its version text should count one
        // pending log.
        File(RuntimeEnvironment.getApplication().filesDir, "crash_logs").apply { mkdirs() }
            .resolve("crash_20260101_000000.json").writeText("{}")
        val settings = openSettings()
        val cloud = settings.findViewById<Switch>(R.id.cloudSwitch)
        val prefs = settings.getSharedPreferences("kk_camera", 0)
        assertEquals(false, cloud.isChecked)
        cloud.performClick()
        // Each read uses the opposite default, so the assert can't pass on a missing key.
        assertEquals(true, prefs.getBoolean("cloud_enabled", false))
        cloud.performClick()
        assertEquals(false, prefs.getBoolean("cloud_enabled", true))
        val version = settings.findViewById<TextView>(R.id.versionText).text.toString()
        assertTrue(version, version.startsWith("版本 0.1.3\n"))
        assertTrue(version, version.contains("有 1 份崩溃日志待查看"))
    }

    /** Taps check-update and runs the main looper until the button is enabled again. */
    private fun checkUpdate(settings: SettingsActivity): Button {
        val button = settings.findViewById<Button>(R.id.checkUpdateBtn)
        button.performClick()
        // Right after the tap the button shows the checking text; the result replaces it once a
        // callback runs.
        assertEquals(settings.getString(R.string.update_checking), button.text.toString())
        // If the button never re-enables within 10 s, waitFor gives null and the caller's text
        // assertion fails instead.
        waitFor { button.takeIf { it.isEnabled } }
        return button
    }

    @Test
    fun newerReleaseIsOfferedWithItsDialog() {
        val feed = UpdateFeedServer(5, "0.1.4", "更快的对焦", "https://example.invalid/kk-0.1.4.apk").start()
        System.setProperty(UpdateChecker.FEED_SETTING, feed.url)
        try {
            val settings = openSettings()
            // The available build's versionName appears in the button text, and the dialog carries
            // its notes.
            assertEquals("发现新版本 0.1.4", checkUpdate(settings).text.toString())
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            assertEquals("更快的对焦", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling lets the click's startActivity be recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            val opened = shadowOf(settings).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(Uri.parse("https://example.invalid/kk-0.1.4.apk"), opened.data)
        } finally {
            feed.stop()
        }
    }

    @Test
    fun sameReleaseIsUpToDateAndFailuresCanBeRetried() {
        val feed = UpdateFeedServer(4, "0.1.3", "", "https://example.invalid/kk-0.1.3.apk").start()
        try {
            val settings = openSettings()
            // The property is set after settings opens; fetchLatest reads it at check time, so it
            // still applies.
            System.setProperty(UpdateChecker.FEED_SETTING, feed.url)
            assertEquals(settings.getString(R.string.update_uptodate), checkUpdate(settings).text.toString())
            // An answer it can't read.
            System.setProperty(UpdateChecker.FEED_SETTING, feed.url.replace("latest.json", "missing"))
            // The changed path is expected to fail the check, and the button is usable again for
            // the next try.
            assertEquals(settings.getString(R.string.update_failed_retry), checkUpdate(settings).text.toString())
            // The server down.
            System.setProperty(UpdateChecker.FEED_SETTING, feed.url)
            feed.stop()
            // A stopped server fails at connect and lands in onCheckFailed, like the unreadable
            // answer.
            assertEquals(settings.getString(R.string.update_failed_retry), checkUpdate(settings).text.toString())
        } finally {
            feed.stop()
        }
    }
}
