/*
 * Runs KK Camera end to end under Robolectric as one scripted tour and prints what each screen
 * shows. It starts the advisor and feed servers and points both system properties at them. It then
 * visits the main screen, settings and the main screen again, saving a screenshot at each stop
 * through show. The order matters: the cloud switch is turned on in settings before main restarts,
 * so only the last screen can carry cloud advice. The servers are stopped in finally whichever
 * step fails.
 */
package cn.garnelor.kkcamera

import android.app.Activity
import android.content.ContentUris
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.garnelor.kkcamera.net.CloudAdvisor
import cn.garnelor.kkcamera.net.UpdateChecker
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.CameraStandIn
import standin.CloudAdvisorServer
import standin.UpdateFeedServer
import standin.YuvImageStandIn

/**
 * The start: runs KK Camera in Robolectric, its host, on a first launch with CAMERA granted, the
 * camera stand-in in front of a picture (-Dkkcamera.picture=FILE, else a made-up front-lit scene)
 * and the stand-in cloud advisor and update feed on loopback. It prints what each screen shows, takes
 * a photo with the shutter and prints the row it saved, and saves screenshots to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [YuvImageStandIn::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val cloud = CloudAdvisorServer().start()
        val feed = UpdateFeedServer(5, "0.1.4", "新增夜景降噪", "https://example.invalid/kkcamera-0.1.4.apk").start()
        System.setProperty(CloudAdvisor.ENDPOINT_SETTING, cloud.url)
        System.setProperty(UpdateChecker.FEED_SETTING, feed.url)
        // decodeFile returns null for a path it can't decode, so a bad -Dkkcamera.picture also
        // falls back to the generated picture, whose centre at 220 is brighter than its edges at
        // 110.
        val picture = System.getProperty("kkcamera.picture")?.let { BitmapFactory.decodeFile(it) } ?: picture(220, 110)
        try {
            val main = launchWithCamera(privacyAccepted = false)
            val activity = main.get()
            val privacy = ShadowDialog.getLatestDialog() as AlertDialog
            println("== privacy dialog: ${privacy.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}\n" +
                "${privacy.findViewById<TextView>(android.R.id.message)?.text}\n-> 同意")
            privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            CameraStandIn.deliver(activity, picture)
            show(activity, "main")

            activity.findViewById<View>(R.id.shutterBtn).performClick()
            // waitFor runs the main looper until a toast exists, so this prints the save result,
            // or null if none appears within 10 s.
            println("== shutter: ${waitFor { ShadowToast.getTextOfLatestToast() }}")
            val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH)
            // With no selection this lists every image row, and each file is decoded to report its
            // stored pixel size.
            activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use { rows ->
                while (rows.moveToNext()) {
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0))
                    val photo = activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
                    println("saved: ${rows.getString(1)} in ${rows.getString(2)}, JPEG ${photo.width}x${photo.height}")
                }
            }

            activity.findViewById<View>(R.id.settingsBtn).performClick()
            // performClick only records the settings intent. SettingsActivity is built by hand
            // from that intent after main is paused and stopped, as the host would order it.
            main.pause().stop()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
            settings.get().findViewById<View>(R.id.cloudSwitch).performClick()
            val check = settings.get().findViewById<TextView>(R.id.checkUpdateBtn)
            check.performClick()
            // The check runs off the main thread; waiting until the button is enabled again means
            // its result has reached the screen before the screenshot.
            waitFor { check.takeIf { it.isEnabled } }
            show(settings.get(), "settings")
            (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()
            settings.pause().stop().destroy()

            // Restarting main rebinds the camera, so the frame is delivered only after awaitBound
            // finds a bound camera again.
            main.restart().start().resume()
            awaitBound(activity)
            CameraStandIn.deliver(activity, picture)
            val card = activity.findViewById<TextView>(R.id.reasoningCard)
            waitFor { card.text.takeIf { it.startsWith("AI 摄影师") } }
            show(activity, "main-cloud")
        } finally {
            cloud.stop()
            feed.stop()
        }
    }

    /**
     * Draws the activity's decor view into an ARGB bitmap at its laid-out size and saves it as a
     * PNG under target/screens. It then walks the view tree depth first, printing every shown,
     * non-empty TextView that has an id. Dialogs live in their own window, so the latest showing
     * AlertDialog's message is printed separately.
     */
    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        val file = File("target/screens/$name.png").absoluteFile.apply { parentFile.mkdirs() }
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${activity.javaClass.simpleName} ($file)")
        fun walk(view: View) {
            if (view is TextView && view.isShown && view.text.isNotEmpty() && view.id != View.NO_ID) {
                // Ids with no resource entry make getResourceEntryName throw, and those print as
                // "?".
                val id = runCatching { activity.resources.getResourceEntryName(view.id) }.getOrDefault("?")
                println("$id: ${view.text}" + if (view.isActivated) "  [activated]" else "")
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it is AlertDialog }?.let {
            println("dialog: " + (it as AlertDialog).findViewById<TextView>(android.R.id.message)?.text)
        }
    }
}
