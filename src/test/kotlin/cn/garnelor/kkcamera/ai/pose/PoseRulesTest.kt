/*
 * Checks PoseCoach's head, shoulder and stance checks, and how PoseOverlayView maps landmarks to
 * screen points. Poses are built directly from PoseLandmark values with a chosen likelihood. check
 * returns the one result with the given name, or null when the check was not produced. draw lays
 * out a 1080 by 1920 overlay, passes it a pose from a 480 by 640 image, and records what it
 * paints. Robolectric supplies the Android context the view needs.
 */
package cn.garnelor.kkcamera.ai.pose

import cn.garnelor.kkcamera.RecordingCanvas
import cn.garnelor.kkcamera.ui.PoseOverlayView
import com.google.mlkit.vision.common.PointF3D
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseLandmark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PoseRulesTest {
    private fun at(type: Int, x: Float, y: Float, likelihood: Float = 0.9f) =
        PoseLandmark(type, PointF3D.from(x, y, 0f), likelihood)
    private fun check(name: String, vararg landmarks: PoseLandmark) =
        PoseCoach().evaluate(Pose(landmarks.toList())).singleOrNull { it.name == name }

    @Test
    fun headTiltUsesTheEarLineThenTheEyeLineElseIsDropped() {
        val nose = at(PoseLandmark.NOSE, 150f, 110f)
        // The ears lie level across the nose, so the check passes.
        val level = check("头部角度", nose, at(PoseLandmark.LEFT_EAR, 180f, 100f), at(PoseLandmark.RIGHT_EAR, 120f, 100f))!!
        assertEquals(PoseCheck("头部角度", true, "头部角度自然"), level)
        // Lowering the right ear by 20 over a 60 px ear span tilts the ear line by about 18.4°.
        // That fails the check, and the hint names the direction; swapping which ear is lower
        // flips the hint.
        val tilted = check("头部角度", nose, at(PoseLandmark.LEFT_EAR, 180f, 100f), at(PoseLandmark.RIGHT_EAR, 120f, 120f))!!
        assertEquals(false, tilted.ok)
        assertEquals("头向左歪一点", tilted.hint)
        val otherWay = check("头部角度", nose, at(PoseLandmark.LEFT_EAR, 180f, 120f), at(PoseLandmark.RIGHT_EAR, 120f, 100f))!!
        assertEquals("头向右歪一点", otherWay.hint)
        // Without a visible nose the level eyes decide, not the tilted ears.
        val eyes = check("头部角度", at(PoseLandmark.NOSE, 150f, 110f, 0.3f),
            at(PoseLandmark.LEFT_EAR, 180f, 100f), at(PoseLandmark.RIGHT_EAR, 120f, 120f),
            at(PoseLandmark.LEFT_EYE, 165f, 95f), at(PoseLandmark.RIGHT_EYE, 135f, 95f))!!
        assertEquals(true, eyes.ok)
        // With one ear and one eye there is no full pair, so no head check is produced at all.
        assertEquals(null, check("头部角度", nose, at(PoseLandmark.LEFT_EAR, 180f, 100f), at(PoseLandmark.LEFT_EYE, 165f, 95f)))
    }

    @Test
    fun shoulderLevelIsAStrictRatioWithItsDirection() {
        fun shoulders(dy: Float) = check("肩部水平",
            at(PoseLandmark.LEFT_SHOULDER, 200f, 100f + dy), at(PoseLandmark.RIGHT_SHOULDER, 100f, 100f))!!
        // The shoulders are 100 px apart, so a drop of 5 is a ratio of 0.05 and passes, while 6.02
        // is 0.0602 and fails. Image y grows downward, so a lower left shoulder gives the hint
        // that the right one is high.
        assertEquals(true, shoulders(5f).ok)
        assertEquals(false, shoulders(6.02f).ok)
        assertEquals("右肩偏高，肩膀放松放平", shoulders(10f).hint)
        assertEquals("左肩偏高，肩膀放松放平", shoulders(-10f).hint)
    }

    @Test
    fun stanceIsTheHipToAnkleAngleWithItsDirection() {
        fun stance(ankleX: Float, ankleY: Float = 400f) = check("站姿",
            at(PoseLandmark.LEFT_HIP, 90f, 200f), at(PoseLandmark.RIGHT_HIP, 110f, 200f),
            at(PoseLandmark.LEFT_ANKLE, ankleX - 10f, ankleY), at(PoseLandmark.RIGHT_ANKLE, ankleX + 10f, ankleY))
        // The hip midpoint is (100, 200) and the ankle midpoint is (120, 400), so the lean is
        // atan(20 / 200) ≈ 5.7° and passes. At 160 it is about 16.7° and fails, with the hint side
        // set by the sign.
        assertEquals(PoseCheck("站姿", true, "站姿挺拔"), stance(120f))
        assertEquals("重心偏右，身体站直重心稳", stance(160f)!!.hint)
        assertEquals("重心偏左，身体站直重心稳", stance(40f)!!.hint)
        // With the ankles at hip height, the vertical span is zero and no stance check is
        // produced.
        assertEquals(null, stance(160f, ankleY = 200f))
    }

    @Test
    fun aLikelihoodOfExactlyHalfIsNotVisible() {
        // Visibility needs a likelihood strictly above 0.5.
        assertEquals(null, check("肩部水平",
            at(PoseLandmark.LEFT_SHOULDER, 200f, 100f, 0.5f), at(PoseLandmark.RIGHT_SHOULDER, 100f, 100f)))
        assertTrue(PoseCoach().evaluate(Pose(emptyList())).isEmpty())
    }

    private fun draw(isFront: Boolean, vararg landmarks: PoseLandmark): RecordingCanvas {
        val view = PoseOverlayView(RuntimeEnvironment.getApplication())
        view.layout(0, 0, 1080, 1920)
        view.updatePose(Pose(landmarks.toList()), 480, 640, isFront)
        return RecordingCanvas().also { view.draw(it) }
    }

    @Test
    fun overlayCentreCropsMirrorsTheFrontLensAndJoinsVisiblePointsOnly() {
        // Scale max(1080/480, 1920/640) = 3; the 1440 px wide image is cropped by 180 px each side.
        val back = draw(false, at(11, 100f, 200f), at(12, 300f, 200f), at(13, 100f, 300f, 0.4f))
        assertEquals(listOf(listOf(120f, 600f), listOf(720f, 600f)), back.circles.sortedBy { it[0] })
        assertEquals(listOf(listOf(120f, 600f, 720f, 600f)), back.lines)
        val front = draw(true, at(11, 100f, 200f))
        // The front lens mirrors x first: 480 - 100 = 380, which maps to 1140 - 180 = 960. A
        // single point gives no line.
        assertEquals(listOf(listOf(960f, 600f)), front.circles)
        assertTrue(front.lines.isEmpty())
    }
}
