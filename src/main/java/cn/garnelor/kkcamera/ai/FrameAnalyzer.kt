/*
 * Turns one camera frame into a SceneSignal using cheap statistics from the luma plane. analyze
 * checks the format and catches every exception, falling back to a neutral NORMAL signal.
 * analyzeLuma samples a grid of about 160x120 points in one pass, building a 64-bin histogram, the
 * overall mean, separate center and edge means, and a per-row mean and brightness-weighted x.
 * These values feed classify for the scene label, estimateEv for a log2 offset from mid-grey and
 * estimateTilt for a horizon angle, which together form the result.
 */
package cn.garnelor.kkcamera.ai

import android.graphics.ImageFormat
import android.util.Log
import androidx.camera.core.ImageProxy
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.log2
import kotlin.math.max

/**
 * 端侧帧分析：从 [ImageProxy] 的 Y 平面（耗电最小）提取亮度直方图、
 * 中心/边缘亮度比（近似人脸区域）与整片亮度，输出 [SceneSignal]。
 *
 * 不做模型推理，只用廉价像素统计。
 */
class FrameAnalyzer {

    /**
     * 分析回调可能在个别机型、个别帧状态下抛异常。这里整段兜底：任何异常
     * 都降级为安全的默认 [SceneSignal]，而绝不向上抛出。
     */
    fun analyze(image: ImageProxy): SceneSignal {
        return try {
            val yPlane = image.planes.getOrNull(0)
            // Only YUV_420_888 is accepted, because its plane 0 is the luma plane read below as
            // one byte per pixel.
            if (yPlane == null || image.format != ImageFormat.YUV_420_888) {
                return fallbackSignal()
            }
            analyzeLuma(image, yPlane)
        } catch (t: Throwable) {
            Log.w(TAG, "analyze failed: ${t.message}")
            fallbackSignal()
        }
    }

    /** 防御性兜底：返回“正常”场景、0EV 的安全信号，不带中心/边缘比。 */
    private fun fallbackSignal(): SceneSignal {
        return SceneSignal(
            scene = SceneTypes.NORMAL,
            evMeasured = 0f,
            faceBrightRatio = null,
            brightness = 0.5f,
            histogramBins = IntArray(HIST_BINS),
            tiltAngleDeg = null,
        )
    }

    private fun analyzeLuma(image: ImageProxy, yPlane: ImageProxy.PlaneProxy): SceneSignal {
        val width = image.width
        val height = image.height
        val rowStride = yPlane.rowStride
        // The duplicate has its own position and limit, so rewinding it leaves the image's buffer
        // state untouched; reads below use absolute indices.
        val buffer = yPlane.buffer.duplicate().apply { rewind() }

        // 步进降采样以节电（约 160x120 个采样点已足够做统计）
        val stepX = max(1, width / 160)
        val stepY = max(1, height / 120)

        // 直方图（亮度分 64 桶）
        val hist = IntArray(HIST_BINS)
        var totalLuma = 0L
        var sampleCount = 0

        // 中心 / 边缘区域亮度累计（用于近似面部/背景对比）
        val centerLeft = width * (0.5f - CENTER_SPAN / 2)
        val centerRight = width * (0.5f + CENTER_SPAN / 2)
        val centerTop = height * (0.5f - CENTER_SPAN / 2)
        val centerBottom = height * (0.5f + CENTER_SPAN / 2)
        var centerLuma = 0L
        var centerCount = 0
        var edgeLuma = 0L
        var edgeCount = 0

        // 逐行记录采样行的平均亮度与亮度重心 x，用于估计地平线倾斜
        val sampledRows = (height + stepY - 1) / stepY
        val rowAvg = FloatArray(sampledRows)
        val rowCentroid = FloatArray(sampledRows)
        // The float bounds are truncated to ints, and the membership test below includes both
        // ends.
        val rowMinX = centerLeft.toInt()
        val rowMaxX = centerRight.toInt()
        val colMinY = centerTop.toInt()
        val colMaxY = centerBottom.toInt()

        var r = 0
        var y = 0
        while (y < height) {
            var rowLum = 0L
            var rowSamples = 0
            var sumBx = 0.0
            var sumB = 0.0
            var x = 0
            while (x < width) {
                // rowStride can exceed width because of row padding, so rows are addressed by
                // stride; each Y sample is one byte.
                val idx = y * rowStride + x
                // The mask turns the signed byte into the range 0..255.
                val lum = buffer.get(idx).toInt() and 0xFF

                // 直方图归一化到 64 桶
                val norm = lum / 255f
                // The bin is floor(lum/255*63), so lum 255 goes to 63 and lum 128 to 31; coerceIn
                // guards against float rounding.
                hist[(norm * (HIST_BINS - 1)).toInt().coerceIn(0, HIST_BINS - 1)]++

                totalLuma += lum
                sampleCount++

                val inCenter = x in rowMinX..rowMaxX && y in colMinY..colMaxY
                if (inCenter) {
                    centerLuma += lum
                    centerCount++
                } else {
                    edgeLuma += lum
                    edgeCount++
                }

                rowLum += lum
                rowSamples++
                sumBx += x.toDouble() * lum.toDouble()
                sumB += lum.toDouble()

                x += stepX
            }
            // The row mean is normalised to 0..1.
            rowAvg[r] = if (rowSamples > 0) rowLum.toFloat() / (rowSamples.toFloat() * 255f) else 0f
            // An all-black row gets the image center as its centroid.
            rowCentroid[r] = if (sumB > 1e-6) (sumBx / sumB).toFloat() else (width / 2f)
            r++
            y += stepY
        }

        val avgLuma = if (sampleCount > 0) totalLuma.toFloat() / (sampleCount.toFloat() * 255f) else 0.5f
        val centerAvg = if (centerCount > 0) centerLuma.toFloat() / (centerCount.toFloat() * 255f) else avgLuma
        val edgeAvg = if (edgeCount > 0) edgeLuma.toFloat() / (edgeCount.toFloat() * 255f) else avgLuma

        // 中心/边缘亮度比：> ~1.3 通常是顺光(主体更亮/面部通透)；< ~0.7 是逆光(背景亮主体暗)。
        // 对正脸构图最敏感——人像摄影里“顺光/逆光”就靠面部 vs 背景比。
        val faceRatio = if (edgeAvg > 1e-4f) centerAvg / edgeAvg else null

        val scene = classify(avgLuma, faceRatio)
        val estimatedEv = estimateEv(avgLuma)
        val hTilt = estimateTilt(rowCentroid, rowAvg, width, sampledRows)

        return SceneSignal(
            scene = scene,
            evMeasured = estimatedEv,
            faceBrightRatio = faceRatio,
            brightness = avgLuma,
            histogramBins = hist,
            tiltAngleDeg = hTilt,
        )
    }

    /** 场景分类：低光优先，其次看正脸构图的中心/边缘比。 */
    private fun classify(avgLuma: Float, faceRatio: Float?): String {
        // Order matters: a frame with average 0.2 is LOW_LIGHT even if its ratio is 0.5.
        return when {
            avgLuma < LOW_LIGHT_THRESHOLD -> SceneTypes.LOW_LIGHT
            faceRatio != null && faceRatio < BACKLIT_RATIO -> SceneTypes.BACKLIT
            faceRatio != null && faceRatio > FRONTLIT_RATIO -> SceneTypes.FRONTLIT
            else -> SceneTypes.NORMAL
        }
    }

    /** 近似 EV 估计：0.5 视为中性基准，log2 偏移。 */
    private fun estimateEv(avgLuma: Float): Float {
        // The clamp bounds the result to roughly -7..+1 EV. Example: avgLuma 0.25 gives log2(0.5)
        // = -1.0. Truncation toward zero keeps one decimal, so -0.96 becomes -0.9.
        val guess = log2(avgLuma.coerceIn(0.004f, 0.996f) / 0.5f)
        return (guess * 10).toInt() / 10f
    }

    /**
     * 地平线倾斜角估计（度）。把采样行按上下半对半切分，
     * 取每半中亮于全局平均的行的亮度重心 x，按上下两个重心的水平偏移估算倾斜。
     * 无法判定时返回 null。
     */
    private fun estimateTilt(
        rowCentroid: FloatArray,
        rowAvg: FloatArray,
        imageWidth: Int,
        sampledRows: Int,
    ): Float? {
        // With fewer than 8 sampled rows there is too little data, and the result is null.
        if (sampledRows < 8) return null
        val mid = sampledRows / 2
        val globalAvg = rowAvg.average().toFloat()
        fun bandCentroid(from: Int, end: Int): Float? {
            var wx = 0.0
            var w = 0.0
            for (i in from until end) {
                // Only rows brighter than the mean of all rows contribute, each weighted by how
                // much brighter it is.
                val weight = (rowAvg[i] - globalAvg).toDouble()
                if (weight > 1e-4) {
                    wx += rowCentroid[i] * weight
                    w += weight
                }
            }
            return if (w > 1e-3) (wx / w).toFloat() else null
        }
        val top = bandCentroid(0, mid) ?: return null
        val bottom = bandCentroid(mid, sampledRows) ?: return null
        val dx = bottom - top
        // Example: width 640 and dx 64 give atan2(64, 320), about 11.3°.
        val dy = imageWidth * 0.5f // 取半宽作为有效垂直跨度
        // For width 640, a horizontal offset under 6.4 pixels gives null.
        if (abs(dx) < imageWidth * 0.01f) return null // 太近水平，无需建议
        // The angle is positive when the bottom band's centroid lies to the right of the top
        // band's. The 25° cap corresponds to dx of about 0.23 × the image width.
        val deg = Math.toDegrees(atan2(dx, dy).toDouble()).toFloat()
        // 只在 ±25° 内给出结果，避免噪声误报
        return if (abs(deg) <= 25f) deg else null
    }

    companion object {
        private const val TAG = "FrameAnalyzer"
        private const val HIST_BINS = 64
        private const val CENTER_SPAN = 0.4f // 中心区占宽、高各 40%
        private const val LOW_LIGHT_THRESHOLD = 0.25f
        // 逆光判定：中心（面部）明显暗于背景 → 天空/亮背景压着人脸。比值越小越“黑脸”。
        private const val BACKLIT_RATIO = 0.72f
        // 顺光判定：主体（面部）明显亮于背景 → 通透。比值越大背景越暗。
        private const val FRONTLIT_RATIO = 1.35f
    }
}
