/*
 * Turns an ML Kit Pose into posture checks for head tilt, shoulder level and stance. evaluate runs
 * the three checks in that order and drops any that return null, so the list holds zero to three
 * PoseCheck items. Each check reads coordinates through the x and y extensions over position3D and
 * uses a landmark only when its inFrameLikelihood is above MIN_CONFIDENCE. Head and stance angles
 * come from angleDegrees, and each measure is compared with a limit in the companion object.
 */
package cn.garnelor.kkcamera.ai.pose

import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseLandmark
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/** 关键点视为可见的最小置信度。 */
internal const val MIN_CONFIDENCE = 0.5f

/** 关键点 3D 位置的 x。 */
internal val PoseLandmark.x: Float get() = position3D.x

/** 关键点 3D 位置的 y。 */
internal val PoseLandmark.y: Float get() = position3D.y

/**
 * 由 [com.google.mlkit.vision.pose.Pose] 关键点驱动的姿态教练。
 */
class PoseCoach {

    /**
     * 从全身 Pose 关键点检查头部/肩部/站姿。
     * 关键点不可见、无法判断的项会被过滤掉。
     */
    fun evaluate(pose: Pose): List<PoseCheck> = listOfNotNull(
        checkHeadTilt(pose),
        checkShoulderLevel(pose),
        checkStance(pose),
    )

    // ── 头部倾斜 ────────────────────────────────────────────────────────────

    /**
     * 检查头部是否过于倾斜。
     *
     * 优先用两耳连线测量倾斜角；耳朵或鼻子不可见时改用两眼连线。
     */
    private fun checkHeadTilt(pose: Pose): PoseCheck? {
        // Nose and eyes are fetched unfiltered, and their likelihood is tested inside the when
        // below; the ears are filtered here.
        val nose   = pose.getPoseLandmark(PoseLandmark.NOSE)
        val leftEye = pose.getPoseLandmark(PoseLandmark.LEFT_EYE)
        val rightEye = pose.getPoseLandmark(PoseLandmark.RIGHT_EYE)
        val leftEar  = pose.getPoseLandmark(PoseLandmark.LEFT_EAR)   ?.takeIfVisible()
        val rightEar = pose.getPoseLandmark(PoseLandmark.RIGHT_EAR)  ?.takeIfVisible()

        // The ear line needs both ears and the nose visible; otherwise both eyes are used. With
        // neither pair the check returns null, and evaluate drops it. Both lines are horizontal for
        // an upright head, so their angle is taken from the x axis (x and y swapped).
        val angleDeg: Float = when {
            // 首选：两耳连线。
            leftEar != null && rightEar != null && nose != null && nose.inFrameLikelihood > MIN_CONFIDENCE ->
                angleDegrees(leftEar.y, leftEar.x, rightEar.y, rightEar.x)
            // 后备：眼线。
            leftEye != null && rightEye != null &&
            leftEye.inFrameLikelihood > MIN_CONFIDENCE &&
            rightEye.inFrameLikelihood > MIN_CONFIDENCE ->
                angleDegrees(leftEye.y, leftEye.x, rightEye.y, rightEye.x)
            else -> return null
        }

        // Example: left ear (100, 200) and right ear (200, 230) give atan2(30, 100) ≈ 16.7°, which
        // is over 8° and positive, so the first corrective hint is chosen; with the right ear at y
        // 210 the angle is ≈ 5.7° and passes.
        val ok = abs(angleDeg) < HEAD_TILT_LIMIT_DEG
        val hint = when {
            ok -> "头部角度自然"
            angleDeg > 0 -> "头向右歪一点"
            else -> "头向左歪一点"
        }
        return PoseCheck("头部角度", ok, hint)
    }

    // ── 肩部水平 ─────────────────────────────────────────────────────────────

    /**
     * 检查肩膀是否歪斜。
     */
    private fun checkShoulderLevel(pose: Pose): PoseCheck? {
        val ls = pose.getPoseLandmark(PoseLandmark.LEFT_SHOULDER) ?.takeIfVisible() ?: return null
        val rs = pose.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER) ?.takeIfVisible() ?: return null

        val dx = ls.x - rs.x
        val dy = ls.y - rs.y
        val shoulderWidth = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Without this guard the ratio below would divide by zero or by a value near zero.
        if (shoulderWidth < 0.001f) return null // 坐标重合——无效人像

        // levelRatio is the sine of the shoulder line's slope. Example: left (300, 400) and right
        // (100, 415) give dy −15, width ≈ 200.6 and ratio ≈ −0.075, which is beyond 0.06, and the
        // negative sign picks the left-shoulder hint.
        val levelRatio = dy / shoulderWidth
        val ok = abs(levelRatio) < SHOULDER_LEVEL_LIMIT
        val hint = when {
            ok -> "肩膀放松放平"
            levelRatio < 0 -> "左肩偏高，肩膀放松放平"
            else -> "右肩偏高，肩膀放松放平"
        }
        return PoseCheck("肩部水平", ok, hint)
    }

    // ── 站姿 ──────────────────────────────────────────────────────────────

    /**
     * 用臀部中心到脚踝中心连线相对竖直方向的角度检查站姿；
     * 角度在 STANCE_LIMIT_DEG 内视为站直。
     */
    private fun checkStance(pose: Pose): PoseCheck? {
        val lh = pose.getPoseLandmark(PoseLandmark.LEFT_HIP)    ?.takeIfVisible() ?: return null
        val rh = pose.getPoseLandmark(PoseLandmark.RIGHT_HIP)   ?.takeIfVisible() ?: return null
        val la = pose.getPoseLandmark(PoseLandmark.LEFT_ANKLE)  ?.takeIfVisible() ?: return null
        val ra = pose.getPoseLandmark(PoseLandmark.RIGHT_ANKLE) ?.takeIfVisible() ?: return null

        val hipX = (lh.x + rh.x) / 2f; val hipY = (lh.y + rh.y) / 2f
        val ankleX = (la.x + ra.x) / 2f; val ankleY = (la.y + ra.y) / 2f
        // 臀部与脚踝几乎同高时角度没有意义。
        if (abs(ankleY - hipY) < 0.001f) return null

        // Measured from the +y axis. Example: hip midpoint (200, 300) and ankle midpoint (280,
        // 600) give atan2(80, 300) ≈ 14.9°, which is over 10° and positive; an ankle midpoint at x
        // 230 gives ≈ 5.7° and passes.
        val angleDeg = angleDegrees(hipX, hipY, ankleX, ankleY)
        val ok = abs(angleDeg) < STANCE_LIMIT_DEG
        val hint = when {
            ok -> "站姿挺拔"
            angleDeg > 0 -> "重心偏右，身体站直重心稳"
            else -> "重心偏左，身体站直重心稳"
        }
        return PoseCheck("站姿", ok, hint)
    }

    // ── 辅助函数（私有） ─────────────────────────────────────────────────────────────

    /**
     * 线段 (x1,y1)→(x2,y2) 相对 +y 轴的角度（度），
     * 归一化到 (−90, 90]，与线段方向无关。
     */
    private fun angleDegrees(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val rad = atan2(x2 - x1, y2 - y1)  // 与垂直y轴的角度
        val deg = Math.toDegrees(rad.toDouble()).toFloat()
        // 按对称性归一化：−180..180  →  −90..90
        return when {
            // Folding by 180° makes a segment and its reverse agree: 170° becomes −10°, −170°
            // becomes 10° and −90° becomes 90°.
            deg > 90f  -> deg - 180f
            deg <= -90f -> deg + 180f
            else -> deg
        }
    }

    /**
     * The comparison is strict, so a likelihood of exactly 0.5 counts as not visible.
     */
    private fun PoseLandmark.takeIfVisible(): PoseLandmark? =
        if (inFrameLikelihood > MIN_CONFIDENCE) this else null

    /**
     * Head and stance limits are in degrees, while the shoulder limit is a sine ratio of about
     * 3.4°.
     */
    companion object {
        private const val HEAD_TILT_LIMIT_DEG = 8f
        private const val SHOULDER_LEVEL_LIMIT = 0.06f
        private const val STANCE_LIMIT_DEG = 10f
    }
}
