/*
 * Renders ML Kit pose landmarks as an overlay of lines and dots on top of a camera preview. A
 * caller passes each new pose, with the source image size and camera facing, to updatePose, which
 * stores them and schedules a redraw. onDraw then maps every landmark that is likely to be in
 * frame from image pixels to view pixels and draws the bones and joints. The four state fields are
 * only written together in updatePose, so a pose is always drawn with the size and facing it
 * arrived with.
 */
package cn.garnelor.kkcamera.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseLandmark
import kotlin.math.max

/**
 * Draws pose skeleton: center-crop scale, mirror for front camera.
 */
class PoseOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Converts the dp constants to pixels, e.g. a 3dp stroke at density 2.75 becomes 8.25px.
     */
    private val density = resources.displayMetrics.density
    private val strokePx = STROKE_DP * density
    private val jointRadiusPx = JOINT_RADIUS_DP * density

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = SKELETON_COLOR
        style = Paint.Style.STROKE
        strokeWidth = strokePx
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val jointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = SKELETON_COLOR
        style = Paint.Style.FILL
    }

    private var latestPose: Pose? = null
    private var imageWidth = 0
    private var imageHeight = 0
    private var isFront = false

    /**
     * Replaces the previous pose rather than adding to it, and a null pose clears the overlay on
     * the next draw. Several calls before a frame is drawn still show only the last one.
     */
    fun updatePose(pose: Pose?, imageWidth: Int, imageHeight: Int, isFront: Boolean) {
        latestPose = pose
        this.imageWidth = imageWidth
        this.imageHeight = imageHeight
        this.isFront = isFront
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pose = latestPose ?: return
        // Stops a division by zero in the scale below and skips drawing before the view has been
        // laid out.
        if (imageWidth <= 0 || imageHeight <= 0 || width <= 0 || height <= 0) return

        // The larger factor makes the image cover the whole view, and the overflow is cropped
        // equally on both sides. Example: a 480x640 image in a 1080x1920 view gives 2.25 against
        // 3.0, so scale 3.0, scaled width 1440, dx -180 and dy 0.
        val scale = max(
            width.toFloat() / imageWidth,
            height.toFloat() / imageHeight,
        )
        val dx = (width - imageWidth * scale) / 2f
        val dy = (height - imageHeight * scale) / 2f

        fun norm(x: Float, y: Float): FloatArray {
            // Mirrors x within the image before scaling, so x=100 in a 480-wide image becomes 380
            // for the front camera.
            val xm = if (isFront) imageWidth - x else x
            return floatArrayOf(xm * scale + dx, y * scale + dy)
        }

        // Keyed by landmark type; 33 is the number of landmarks ML Kit reports for a pose.
        val points = HashMap<Int, FloatArray>(33)
        for (lm in pose.allPoseLandmarks) {
            // A landmark at exactly 0.5 is dropped too, and any edge touching a dropped landmark
            // is skipped in the loop below.
            if (lm.inFrameLikelihood > MIN_LIKELIHOOD) {
                points[lm.landmarkType] = norm(lm.position3D.x, lm.position3D.y)
            }
        }
        if (points.isEmpty()) return

        for (pair in SKELETON_EDGES) {
            val a = points[pair[0]] ?: continue
            val b = points[pair[1]] ?: continue
            canvas.drawLine(a[0], a[1], b[0], b[1], linePaint)
        }
        // Joints are drawn after the lines so the dots sit on top of the line ends.
        for (p in points.values) {
            canvas.drawCircle(p[0], p[1], jointRadiusPx, jointPaint)
        }
    }

    companion object {
        private const val MIN_LIKELIHOOD = 0.5f
        private const val STROKE_DP = 3f
        private const val JOINT_RADIUS_DP = 4f
        private const val SKELETON_COLOR = 0xFFF5A623.toInt()

        /**
         * Each pair is one bone between two landmark types, and an edge is drawn only when both of
         * its ends passed the likelihood filter.
         */
        private val SKELETON_EDGES: Array<IntArray> = arrayOf(
            intArrayOf(PoseLandmark.LEFT_EAR, PoseLandmark.RIGHT_EAR),
            intArrayOf(PoseLandmark.LEFT_EAR, PoseLandmark.NOSE),
            intArrayOf(PoseLandmark.RIGHT_EAR, PoseLandmark.NOSE),
            intArrayOf(PoseLandmark.LEFT_EYE, PoseLandmark.RIGHT_EYE),
            intArrayOf(PoseLandmark.LEFT_SHOULDER, PoseLandmark.RIGHT_SHOULDER),
            intArrayOf(PoseLandmark.LEFT_SHOULDER, PoseLandmark.LEFT_ELBOW),
            intArrayOf(PoseLandmark.LEFT_ELBOW, PoseLandmark.LEFT_WRIST),
            intArrayOf(PoseLandmark.LEFT_WRIST, PoseLandmark.LEFT_THUMB),
            intArrayOf(PoseLandmark.LEFT_WRIST, PoseLandmark.LEFT_PINKY),
            intArrayOf(PoseLandmark.LEFT_WRIST, PoseLandmark.LEFT_INDEX),
            intArrayOf(PoseLandmark.RIGHT_SHOULDER, PoseLandmark.RIGHT_ELBOW),
            intArrayOf(PoseLandmark.RIGHT_ELBOW, PoseLandmark.RIGHT_WRIST),
            intArrayOf(PoseLandmark.RIGHT_WRIST, PoseLandmark.RIGHT_THUMB),
            intArrayOf(PoseLandmark.RIGHT_WRIST, PoseLandmark.RIGHT_PINKY),
            intArrayOf(PoseLandmark.RIGHT_WRIST, PoseLandmark.RIGHT_INDEX),
            intArrayOf(PoseLandmark.LEFT_SHOULDER, PoseLandmark.LEFT_HIP),
            intArrayOf(PoseLandmark.RIGHT_SHOULDER, PoseLandmark.RIGHT_HIP),
            intArrayOf(PoseLandmark.LEFT_HIP, PoseLandmark.RIGHT_HIP),
            intArrayOf(PoseLandmark.LEFT_HIP, PoseLandmark.LEFT_KNEE),
            intArrayOf(PoseLandmark.LEFT_KNEE, PoseLandmark.LEFT_ANKLE),
            intArrayOf(PoseLandmark.LEFT_ANKLE, PoseLandmark.LEFT_FOOT_INDEX),
            intArrayOf(PoseLandmark.RIGHT_HIP, PoseLandmark.RIGHT_KNEE),
            intArrayOf(PoseLandmark.RIGHT_KNEE, PoseLandmark.RIGHT_ANKLE),
            intArrayOf(PoseLandmark.RIGHT_ANKLE, PoseLandmark.RIGHT_FOOT_INDEX),
            intArrayOf(PoseLandmark.MOUTH_LEFT, PoseLandmark.MOUTH_RIGHT),
        )
    }
}
