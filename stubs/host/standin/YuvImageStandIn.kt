/*
 * Stand-in for the native JPEG encoder behind android.graphics.YuvImage, which Robolectric's native
 * runtime lacks (compressToJpeg writes nothing there). A Robolectric shadow that converts the NV21
 * data to ARGB (full-range BT.601) and encodes it with Bitmap.compress, which the runtime has.
 * Tests and the start register it with @Config(shadows = [YuvImageStandIn::class]).
 */
package standin

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class YuvImageStandIn {
    @RealObject private lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val data = real.yuvData
        val (yStride, uvStride) = real.strides.let { it[0] to it[1] }
        val chroma = yStride * real.height
        val argb = IntArray(rectangle.width() * rectangle.height())
        for (y in rectangle.top until rectangle.bottom) for (x in rectangle.left until rectangle.right) {
            val luma = data[y * yStride + x].toInt() and 0xFF
            val uv = chroma + (y / 2) * uvStride + (x and 1.inv())
            val v = (data[uv].toInt() and 0xFF) - 128
            val u = (data[uv + 1].toInt() and 0xFF) - 128
            fun channel(value: Double) = value.toInt().coerceIn(0, 255)
            argb[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = (0xFF shl 24) or
                (channel(luma + 1.402 * v) shl 16) or
                (channel(luma - 0.344 * u - 0.714 * v) shl 8) or
                channel(luma + 1.772 * u)
        }
        return Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
