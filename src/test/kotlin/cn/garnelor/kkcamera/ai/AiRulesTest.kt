/*
 * Checks FrameAnalyzer and DecisionEngine against synthetic luma-only frames whose pixels are set
 * by a function of x and y. LumaFrame packs that function into one plane with pixel stride 1,
 * filling any row padding with 255. The helpers uniform, centred and bands each build a frame and
 * return its analysis. The tests then read the scene label, brightness, EV, histogram and tilt
 * from it. The last test feeds a scene label into DecisionEngine and checks the result.
 */
package cn.garnelor.kkcamera.ai

import android.graphics.ImageFormat
import android.graphics.Rect
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** A luma-only frame; [rowStride] past the width is padding filled with 255. */
private class LumaFrame(
    private val w: Int, private val h: Int, private val fmt: Int = ImageFormat.YUV_420_888,
    private val rowStride: Int = w, luma: (Int, Int) -> Int,
) : ImageProxy {
    /**
     * Byte i belongs to column i % rowStride and row i / rowStride, so with rowStride 200 columns
     * 160..199 of every row hold 255.
     */
    private val bytes = ByteArray(rowStride * h) { i -> (if (i % rowStride < w) luma(i % rowStride, i / rowStride) else 255).toByte() }
    private val plane = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = this@LumaFrame.rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }
    override fun close() {}
    /**
     * Getting the crop rect or image info throws, so the analysis passes only if it never reads
     * them.
     */
    override fun getCropRect(): Rect = throw UnsupportedOperationException()
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat() = fmt
    override fun getHeight() = h
    override fun getWidth() = w
    override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
    override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
    override fun getImage() = null
}

class AiRulesTest {
    private val analyzer = FrameAnalyzer()
    private fun uniform(v: Int) = analyzer.analyze(LumaFrame(160, 120) { _, _ -> v })
    /** 160x120, the centre box (x 48..112, y 36..84) at [center], the rest at [edge]. */
    private fun centred(center: Int, edge: Int, rowStride: Int = 160) = analyzer.analyze(
        LumaFrame(160, 120, rowStride = rowStride) { x, y -> if (x in 48..112 && y in 36..84) center else edge })

    @Test
    fun scenesAreClassifiedLowLightFirstThenByCentreToEdgeRatio() {
        // The centre box is 65 by 49 pixels, about 17% of the frame, so the mean is near 0.17 *
        // 120 + 0.83 * 30 ≈ 45. That comes out low-light even though the centre is four times the
        // edge.
        assertEquals("低光", centred(center = 120, edge = 30).scene)
        assertEquals("逆光", centred(center = 100, edge = 200).scene)
        assertEquals("顺光", centred(center = 200, edge = 100).scene)
        assertEquals("正常", centred(center = 120, edge = 100).scene)
        // Row padding is skipped, so it can't brighten the edges.
        assertEquals("顺光", centred(center = 200, edge = 100, rowStride = 200).scene)
        assertEquals(128f / 255, uniform(128).brightness, 1e-4f)
    }

    @Test
    fun evIsLog2OfBrightnessAgainstMidGreyTruncatedAndClamped() {
        // 64 / 255 over a mid-grey near 0.5 gives a ratio of 0.502, and the result is cut toward
        // zero to one decimal.
        assertEquals("log2(0.502) = -0.99 truncates", -0.9f, uniform(64).evMeasured, 1e-4f)
        // Black and full white land at -6.9 and 0.9, the two ends of the clamp.
        assertEquals(-6.9f, uniform(0).evMeasured, 1e-4f)
        assertEquals(0.9f, uniform(255).evMeasured, 1e-4f)
        assertEquals(0f, uniform(128).evMeasured, 1e-4f)
    }

    @Test
    fun histogramHas64BinsWithOnlyFullWhiteInTheLast() {
        val bins = uniform(255).histogramBins
        assertEquals(64, bins.size)
        assertEquals(160 * 120, bins[63])
        // Mid-grey lands in bin 31, not 128 / 4 = 32, so the binning is not a plain divide by 4.
        assertEquals(160 * 120, uniform(128).histogramBins[31])
    }

    /** Bright rows 10..20 around x = [top] and rows 90..100 around x = [bottom]; the rest black. */
    private fun bands(top: Int, bottom: Int, height: Int = 120) = analyzer.analyze(LumaFrame(160, height) { x, y ->
        when {
            y in 10..20 && x in top - 20..top + 20 -> 255
            y in 90..100 && x in bottom - 20..bottom + 20 -> 255
            else -> 0
        }
    })

    @Test
    fun tiltComesFromTheBrightBandsAndIsDroppedOutsideItsRange() {
        // The band centres sit at rows 15 and 95, 80 rows apart, and x moves by 30, so atan(30 /
        // 80) ≈ 20.56°. When the lower band lies to the right, the angle is positive.
        assertEquals(20.56f, bands(top = 40, bottom = 70).tiltAngleDeg!!, 0.1f)
        assertEquals(-20.56f, bands(top = 70, bottom = 40).tiltAngleDeg!!, 0.1f)
        // A shift of 40 over 80 rows gives atan(0.5) ≈ 26.6°, which is above the accepted range; a
        // shift of 1 gives about 0.7°, which counts as level and is also dropped.
        assertNull("too steep", bands(top = 40, bottom = 80).tiltAngleDeg)
        assertNull("level", bands(top = 40, bottom = 41).tiltAngleDeg)
        assertNull("no bands", uniform(128).tiltAngleDeg)
        assertNull("under 8 rows", analyzer.analyze(LumaFrame(160, 7) { x, _ -> x }).tiltAngleDeg)
    }

    @Test
    fun aFrameThatIsNotYuvGetsTheNeutralFallback() {
        val signal = analyzer.analyze(LumaFrame(160, 120, fmt = ImageFormat.JPEG) { _, _ -> 0 })
        assertEquals("正常", signal.scene)
        assertEquals(0f, signal.evMeasured)
        assertEquals(0.5f, signal.brightness)
        assertNull(signal.faceBrightRatio)
        assertNull(signal.tiltAngleDeg)
        assertArrayEquals(IntArray(64), signal.histogramBins)
    }

    @Test
    fun decisionsFollowTheSceneLabel() {
        // Only the scene label differs between calls, because every other field comes from the
        // same mid-grey analysis.
        fun decide(scene: String) = DecisionEngine.decide(uniform(128).copy(scene = scene))
        assertEquals(0.3f, decide("低光").evBias)
        assertEquals(-0.7f, decide("逆光").evBias)
        assertEquals("ISO 100 放心用", decide("顺光").isoSuggestion)
        assertEquals("ISO 100~400 自动即可", decide("正常").isoSuggestion)
        // An unknown label gets the same decision as the normal one.
        assertEquals(decide("正常"), decide("夜景"))
    }
}
