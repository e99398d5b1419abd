/*
 * Robolectric tests of the camera side of MainActivity, with CameraStandIn installed by
 * launchWithCamera. They cover bound use cases, scene advice and its 500 ms throttle, portrait
 * pose coaching and the skeleton overlay, flash cycling in the activity and in KkCameraController,
 * lens flips, gallery saving, and cloud advice taking over the reasoning card. Frames are pictures
 * from picture(center, edge) handed over with CameraStandIn.deliver, and asynchronous results are
 * awaited with waitFor.
 */
package cn.garnelor.kkcamera

import android.content.ContentUris
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import cn.garnelor.kkcamera.camera.KkCameraController
import cn.garnelor.kkcamera.net.CloudAdvisor
import com.google.mlkit.vision.common.PointF3D
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseLandmark
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.CameraStandIn
import standin.CloudAdvisorServer
import standin.YuvImageStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [YuvImageStandIn::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraJobsTest {
    /**
     * PoseDetection.subject is static; without this reset a later portrait test would still see
     * the previous test's landmarks.
     */
    @After fun clearPose() { PoseDetection.subject = emptyList() }

    private fun useCases(activity: MainActivity) = CameraStandIn.boundCamera(activity)!!.useCases

    @Test
    fun grantedCameraIsBoundWithItsThreeUseCases() {
        val activity = launchWithCamera().get()
        val bound = useCases(activity).map { it.javaClass }
        // Compared as a set, so the binding order doesn't matter, only that these three are there.
        assertEquals(setOf(Preview::class.java, ImageCapture::class.java, ImageAnalysis::class.java), bound.toSet())
    }

    @Test
    fun sceneAdviceFollowsTheFramesAtMostTwiceASecond() {
        val activity = launchWithCamera().get()
        val label = activity.findViewById<TextView>(R.id.sceneLabel)
        val card = activity.findViewById<TextView>(R.id.reasoningCard)
        // Worked cases: picture(20, 20) is dark everywhere, picture(100, 230) has a centre darker
        // than its bright edges, picture(230, 120) has a brighter centre, and picture(128, 128) is
        // uniform mid grey.
        val cases = listOf(
            picture(20, 20) to "低光", picture(100, 230) to "逆光",
            picture(230, 120) to "顺光", picture(128, 128) to "正常",
        )
        for ((frame, scene) in cases) {
            // 550 ms is past the 500 ms window, so each frame gets fresh advice.
            Thread.sleep(550)
            assertTrue(CameraStandIn.deliver(activity, frame))
            assertEquals(scene, label.text.toString())
        }
        assertEquals("光线条件正常，保持 0EV 直出即可｜ISO 100~400 自动即可", card.text.toString())
        // A second frame within 500 ms leaves the advice as it is.
        assertTrue(CameraStandIn.deliver(activity, picture(20, 20)))
        // The dark frame just sent would read as low light, so the unchanged label shows that it
        // was throttled.
        assertEquals("正常", label.text.toString())
    }

    @Test
    fun portraitModeCoachesThePoseAndDrawsTheSkeleton() {
        val activity = launchWithCamera().get()
        fun at(type: Int, x: Float, y: Float) = PoseLandmark(type, PointF3D.from(x, y, 0f), 0.9f)
        // Image y grows downward, so the right shoulder at y 100 sits 30 px above the left at y
        // 130, the case the expected card text describes.
        PoseDetection.subject = listOf(
            at(PoseLandmark.LEFT_SHOULDER, 100f, 130f), at(PoseLandmark.RIGHT_SHOULDER, 200f, 100f),
        )
        activity.findViewById<View>(R.id.modePortrait).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.poseOverlay).visibility)
        val card = activity.findViewById<TextView>(R.id.reasoningCard)
        // Pose text and rule advice race for the card; frames within 500 ms carry no rule advice.
        fun cardAfterFrames(text: String) =
            waitFor { CameraStandIn.deliver(activity, picture(128, 128)); card.text.toString().takeIf { it == text } }
        // Each probe delivers another frame, so polling keeps feeding frames until the pose text
        // wins the card.
        assertNotNull(cardAfterFrames("右肩偏高，肩膀放松放平"))
        val canvas = RecordingCanvas()
        activity.findViewById<View>(R.id.poseOverlay).draw(canvas)
        // Two shoulder landmarks give exactly one bone, drawn as one line.
        assertEquals(1, canvas.lines.size)

        // Level shoulders, both at y 100, should switch the card to the done text.
        PoseDetection.subject = listOf(
            at(PoseLandmark.LEFT_SHOULDER, 100f, 100f), at(PoseLandmark.RIGHT_SHOULDER, 200f, 100f),
        )
        assertNotNull(cardAfterFrames("姿势到位 ✓"))
    }

    @Test
    fun flashTapsCycleTheCaptureFlashMode() {
        val activity = launchWithCamera().get()
        val capture = useCases(activity).filterIsInstance<ImageCapture>().single()
        // From a fresh activity the first tap gives ON, so the cycle starts from AUTO and goes ON,
        // OFF, AUTO.
        val expected = listOf(
            "闪光灯：打开" to ImageCapture.FLASH_MODE_ON,
            "闪光灯：关闭" to ImageCapture.FLASH_MODE_OFF,
            "闪光灯：自动" to ImageCapture.FLASH_MODE_AUTO,
        )
        for ((toast, mode) in expected) {
            activity.findViewById<View>(R.id.flashBtn).performClick()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            // The mode must reach the bound ImageCapture, not only the toast.
            assertEquals(mode, capture.flashMode)
        }
    }

    @Test
    fun controllerFlashCycleGoesAutoOnOffFromTheModeLastSet() {
        val controller = KkCameraController(RuntimeEnvironment.getApplication())
        // Three cycles from a new controller run ON, OFF, AUTO, ending where it began.
        val cycle = List(3) { controller.cycleFlashMode() }
        assertEquals(listOf(ImageCapture.FLASH_MODE_ON, ImageCapture.FLASH_MODE_OFF, ImageCapture.FLASH_MODE_AUTO), cycle)
        controller.setFlashMode(ImageCapture.FLASH_MODE_OFF)
        // After setFlashMode(OFF) the next cycle gives AUTO, so the cycle follows the last mode
        // set, not a count of taps.
        assertEquals(ImageCapture.FLASH_MODE_AUTO, controller.cycleFlashMode())
        assertEquals(ImageCapture.FLASH_MODE_AUTO, controller.imageCapture.flashMode)
    }

    @Test
    fun flipRebindsTheOtherLens() {
        val activity = launchWithCamera().get()
        assertEquals(CameraSelector.LENS_FACING_BACK, CameraStandIn.boundCamera(activity)!!.cameraInfo.lensFacing)
        activity.findViewById<View>(R.id.flipBtn).performClick()
        // Rebinding is asynchronous, so the test polls until the bound camera faces front.
        assertNotNull(waitFor {
            CameraStandIn.boundCamera(activity)?.takeIf { it.cameraInfo.lensFacing == CameraSelector.LENS_FACING_FRONT }
        })
        activity.findViewById<View>(R.id.flipBtn).performClick()
        assertNotNull(waitFor {
            CameraStandIn.boundCamera(activity)?.takeIf { it.cameraInfo.lensFacing == CameraSelector.LENS_FACING_BACK }
        })
    }

    @Test
    fun shutterSavesEachPhotoIntoTheGallery() {
        val activity = launchWithCamera().get()
        // A frame is delivered before the shutter, so the saved JPEG carries this picture's
        // content.
        assertTrue(CameraStandIn.deliver(activity, picture(230, 40)))
        repeat(2) {
            // Clearing toasts makes waitFor see only the toast from this tap.
            ShadowToast.reset()
            activity.findViewById<View>(R.id.shutterBtn).performClick()
            assertEquals(activity.getString(R.string.saved_toast), waitFor { ShadowToast.getTextOfLatestToast() })
        }
        val resolver = activity.contentResolver
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH)
        val rows = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use { cursor ->
            generateSequence { if (cursor.moveToNext()) listOf(cursor.getLong(0), cursor.getString(1), cursor.getString(2)) else null }.toList()
        }
        assertEquals(2, rows.size)
        for ((id, name, path) in rows) {
            // The name pattern is KK_, 8 digits, an underscore, 6 digits and .jpg.
            assertTrue(name as String, name.matches(Regex("KK_\\d{8}_\\d{6}\\.jpg")))
            assertEquals("DCIM/KKCamera", (path as String).trimEnd('/'))
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id as Long)
            val photo = resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            // The picture's bright centre and dark edges, at the JPEG reader's 640x480.
            assertEquals(640, photo.width)
            // Centre (320, 240) falls in the 230 box and (20, 20) in the 40 edge, with room for
            // JPEG error.
            assertTrue(Color.red(photo.getPixel(320, 240)) > 200 && Color.red(photo.getPixel(20, 20)) < 70)
        }
    }

    @Test
    fun cloudAdviceOverridesTheCardWhileTheAdvisorAnswers() {
        // This is a var because the server is replaced by a new one later in the test.
        var server = CloudAdvisorServer().start()
        System.setProperty(CloudAdvisor.ENDPOINT_SETTING, server.url)
        try {
            val main = launchWithCamera()
            val activity = main.get()
            // Enables cloud advice through settings with the same lifecycle steps as StartApp,
            // then brings main back and waits for the camera to rebind.
            activity.findViewById<View>(R.id.settingsBtn).performClick()
            val settingsIntent = shadowOf(activity).nextStartedActivity
            main.pause().stop()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, settingsIntent).setup()
            settings.get().findViewById<View>(R.id.cloudSwitch).performClick()
            settings.pause().stop().destroy()
            main.restart().start().resume()
            assertNotNull(awaitBound(activity))

            val card = activity.findViewById<TextView>(R.id.reasoningCard)
            fun cloudAdvice() = waitFor { card.text.toString().takeIf { it.startsWith("AI 摄影师｜") } }
            assertTrue(CameraStandIn.deliver(activity, picture(230, 120)))
            assertTrue(cloudAdvice()!!.startsWith("AI 摄影师｜顺光，画面亮度"))

            // With the advisor stopped, the next frame's request fails and the card must show the
            // rule advice for the dark frame; sleeping and idling lets that post.
            server.stop(); Thread.sleep(3100)
            assertTrue(CameraStandIn.deliver(activity, picture(20, 20)))
            Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
            assertTrue(card.text.startsWith("光线偏暗"))

            server = CloudAdvisorServer().start()
            // CloudAdvisor reads the property on each call, so pointing it at the new server needs
            // no activity restart.
            System.setProperty(CloudAdvisor.ENDPOINT_SETTING, server.url)
            Thread.sleep(3100)
            assertTrue(CameraStandIn.deliver(activity, picture(20, 20)))
            assertTrue(cloudAdvice()!!.contains("低光"))
        } finally {
            server.stop()
            // Clearing the property makes CloudAdvisor return null without a request in later
            // tests.
            System.clearProperty(CloudAdvisor.ENDPOINT_SETTING)
        }
    }
}
