package cn.garnelor.kkcamera

import android.Manifest
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.CameraStandIn

/** Whether this process has created the manifest's providers; libraries' statics outlive a test. */
private var providersCreated = false

/** Starts MainActivity as the host would, with the camera stand-in and CAMERA granted. */
fun launchWithCamera(privacyAccepted: Boolean = true): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // The host's part at process start, before the first activity: create the manifest's providers.
    if (!providersCreated) {
        providersCreated = true
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
        }
    }
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    CameraStandIn.install(app)
    app.getSharedPreferences("kk_camera", 0).edit().putBoolean("privacy_accepted", privacyAccepted).commit()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    assertNotNull("camera bound", awaitBound(controller.get()))
    return controller
}

fun awaitBound(activity: MainActivity) = waitFor { CameraStandIn.boundCamera(activity) }

/** Runs the main looper until [probe] gives non-null, for at most 10 s. */
fun <T> waitFor(probe: () -> T?): T? {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        Thread.sleep(5)
    }
    return null
}

/** A 320x240 picture: the centre 40% box at [center] grey, the rest at [edge] grey. */
fun picture(center: Int, edge: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
    for (y in 0 until 240) for (x in 0 until 320) {
        val inCenter = x in 96..224 && y in 72..168
        val v = if (inCenter) center else edge
        bitmap.setPixel(x, y, Color.rgb(v, v, v))
    }
    return bitmap
}

/** A canvas that records the lines and joints drawn on it. */
class RecordingCanvas : android.graphics.Canvas() {
    val lines = mutableListOf<List<Float>>()
    val circles = mutableListOf<List<Float>>()
    override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: android.graphics.Paint) {
        lines += listOf(startX, startY, stopX, stopY)
    }
    override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: android.graphics.Paint) {
        circles += listOf(cx, cy)
    }
}
