/*
 * Robolectric tests of MainActivity's screen and start-up behaviour, without the camera setup of
 * launchWithCamera. They cover the default layout and labels, the first-launch privacy notice, a
 * denied camera permission, the mode bar with its pose overlay, and the crash handler's JSON log.
 * launch stores privacy_accepted in the kk_camera preferences before the activity is built, since
 * that flag decides whether the notice appears.
 */
package cn.garnelor.kkcamera

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.camera.view.PreviewView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(privacyAccepted: Boolean = true): MainActivity {
        // commit() writes synchronously, so the flag is in place before setup() runs onCreate.
        RuntimeEnvironment.getApplication().getSharedPreferences("kk_camera", 0).edit()
            .putBoolean("privacy_accepted", privacyAccepted).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun startsWithItsLayout() {
        val activity = launch()
        assertTrue(activity.findViewById<View>(R.id.cameraPreview) is PreviewView)
        assertEquals("识别中…", activity.findViewById<TextView>(R.id.sceneLabel).text.toString())
        assertEquals(activity.getString(R.string.reasoning_default), activity.findViewById<TextView>(R.id.reasoningCard).text.toString())
        val modes = listOf(R.id.modeNight, R.id.modePortrait, R.id.modePhoto).map { activity.findViewById<TextView>(it) }
        assertEquals(listOf("夜景", "人像", "拍照"), modes.map { it.text.toString() })
        // Photo mode is the only mode activated at start.
        assertEquals(listOf(false, false, true), modes.map { it.isActivated })
        for (id in listOf(R.id.flashBtn, R.id.shutterBtn, R.id.flipBtn, R.id.settingsBtn)) {
            assertTrue(activity.findViewById<View>(id) is ImageButton)
        }
    }

    @Test
    fun privacyNoticeAgreeIsRememberedAndExitFinishes() {
        val first = launch(privacyAccepted = false)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("隐私声明", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("KK相机在本机分析"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs any work the button posted, so the stored flag and the finishing state are
        // settled before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(first.getSharedPreferences("kk_camera", 0).getBoolean("privacy_accepted", false))
        assertFalse(first.isFinishing)
        // A launch after agreeing shows no new dialog, so the latest dialog is still the same
        // instance.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertSame(dialog, ShadowDialog.getLatestDialog())

        val again = launch(privacyAccepted = false)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The negative button finishes the activity.
        assertTrue(again.isFinishing)
    }

    @Test
    fun deniedCameraPermissionToastsAndFinishes() {
        val activity = launch()
        // CAMERA is not granted here, so the activity asks for it through the activity result API,
        // which Robolectric records as a started-for-result intent.
        val request = shadowOf(activity).nextStartedActivityForResult
        // -1 is PackageManager.PERMISSION_DENIED, given as the grant result for CAMERA in the
        // contract's result extras.
        val denied = Intent().putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, intArrayOf(-1))
            .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, arrayOf(android.Manifest.permission.CAMERA))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, denied)
        assertEquals(activity.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun modeBarActivatesOneModeAndPortraitShowsThePoseOverlay() {
        val activity = launch()
        val modes = listOf(R.id.modeNight, R.id.modePortrait, R.id.modePhoto).map { activity.findViewById<TextView>(it) }
        val overlay = activity.findViewById<View>(R.id.poseOverlay)
        // The overlay is GONE until portrait mode is chosen, and GONE again after leaving it.
        assertEquals(View.GONE, overlay.visibility)
        modes[0].performClick()
        assertEquals(listOf(true, false, false), modes.map { it.isActivated })
        modes[1].performClick()
        assertEquals(listOf(false, true, false), modes.map { it.isActivated })
        assertEquals(View.VISIBLE, overlay.visibility)
        modes[2].performClick()
        assertEquals(listOf(false, false, true), modes.map { it.isActivated })
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun uncaughtExceptionIsLoggedAndPassedOn() {
        val passedOn = mutableListOf<Throwable>()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        // This handler is set before launch so that the app's handler, installed during launch,
        // has it as the one to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        try {
            val activity = launch()
            val crash = IllegalStateException("boom")
            // join waits for the thread, so the handler has written its log before the asserts.
            Thread({ throw crash }, "worker").apply { start(); join() }
            assertEquals(listOf<Throwable>(crash), passedOn)
            val logs = File(activity.filesDir, "crash_logs").listFiles()!!
            assertEquals(1, logs.size)
            // The name is crash_, 8 digits, an underscore, 6 digits and .json.
            assertTrue(logs[0].name.matches(Regex("crash_\\d{8}_\\d{6}\\.json")))
            val json = JSONObject(logs[0].readText())
            assertEquals("0.1.3", json.getString("appVersion"))
            assertEquals("java.lang.IllegalStateException", json.getString("exception"))
            assertEquals("boom", json.getString("message"))
            assertEquals("worker", json.getString("thread"))
            assertTrue(json.getString("stackTrace").contains("IllegalStateException: boom"))
            assertTrue(json.has("time") && json.has("device"))
        } finally {
            // Restores the process-wide handler so other tests don't inherit the recording one.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
