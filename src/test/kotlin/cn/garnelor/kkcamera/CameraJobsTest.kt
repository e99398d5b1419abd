package cn.garnelor.kkcamera

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.CameraStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraJobsTest {
    @Test
    fun sceneAdviceFollowsTheFrames() {
        val activity = launchWithCamera()
        val label = activity.findViewById<TextView>(R.id.sceneLabel)
        val card = activity.findViewById<TextView>(R.id.reasoningCard)
        assertTrue(CameraStandIn.deliver(activity, picture(20, 20)))
        assertEquals("低光", label.text.toString())
        assertTrue(card.text.startsWith("光线偏暗"))
    }
}
