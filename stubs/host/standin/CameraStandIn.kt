/*
 * Stand-in for the phone's camera hardware, for runs in Robolectric, which has none. It registers a
 * back and a front camera with Robolectric's CameraManager, so that CameraX binds to them for real,
 * and turns a picture given to the run into YUV_420_888 frames laid out as most devices lay them
 * (NV21 memory: Y, then interleaved V/U with a pixel stride of 2), with the android.media.Image behind
 * them. It hands each frame to the bound ImageAnalysis the way the device's image reader would.
 */
package standin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.os.Looper
import android.util.Size
import android.view.Surface
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.LifecycleCamera
import androidx.lifecycle.LifecycleOwner
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object CameraStandIn {
    private val device = Executors.newSingleThreadExecutor()

    /** The picture in front of the camera: the last one delivered, which stills are taken of. */
    @Volatile var picture: Bitmap? = null

    /** Adds the back camera "0" and the front camera "1". */
    fun install(context: Context) {
        val manager = shadowOf(context.getSystemService(CameraManager::class.java))
        manager.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90))
        manager.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270))
    }

    private fun characteristics(facing: Int, sensorOrientation: Int): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (format in intArrayOf(ImageFormat.PRIVATE, ImageFormat.YUV_420_888, 0x21)) {
            for (size in listOf(Size(320, 240), Size(640, 480))) map.addOutputSize(format, size)
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        return characteristics
    }

    /** The open camera that [owner] has bound its use cases to, if any. */
    fun boundCamera(owner: LifecycleOwner): LifecycleCamera? {
        val repository = Class.forName("androidx.camera.lifecycle.LifecycleCameraRepository")
        val instance = repository.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        val cameras = repository.getDeclaredMethod("getLifecycleCameras").apply { isAccessible = true }
            .invoke(instance) as Collection<*>
        return cameras.filterIsInstance<LifecycleCamera>()
            .firstOrNull { it.lifecycleOwner === owner && it.isActive && it.useCases.isNotEmpty() }
    }

    /**
     * Sends one frame of [picture] to the analysis bound for [owner] and runs the host's main looper
     * until the app has closed the frame. False when nothing is bound or the frame stays open.
     */
    fun deliver(owner: LifecycleOwner, picture: Bitmap, timeoutMs: Long = 10_000): Boolean {
        val analysis = boundCamera(owner)?.useCases?.filterIsInstance<ImageAnalysis>()?.firstOrNull() ?: return false
        val reader = ImageAnalysis::class.java.getDeclaredField("mImageAnalysisAbstractAnalyzer")
            .apply { isAccessible = true }.get(analysis) as ImageReaderProxy.OnImageAvailableListener
        this.picture = picture
        val frame = Frame(picture)
        device.execute { reader.onImageAvailable(OneFrameReader(frame)) }
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!frame.closed.await(5, TimeUnit.MILLISECONDS)) {
            looper.idle()
            if (System.currentTimeMillis() > deadline) return false
        }
        looper.idle()
        return true
    }

    /** The image reader of ImageAnalysis's pipeline, holding one frame. */
    private class OneFrameReader(private var frame: Frame?) : ImageReaderProxy {
        override fun acquireLatestImage(): ImageProxy? = frame.also { frame = null }
        override fun acquireNextImage(): ImageProxy? = acquireLatestImage()
        override fun close() {}
        override fun getHeight() = 0
        override fun getWidth() = 0
        override fun getImageFormat() = ImageFormat.YUV_420_888
        override fun getMaxImages() = 1
        override fun getSurface(): Surface? = null
        override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, executor: Executor) {}
        override fun clearOnImageAvailableListener() {}
    }

    private class Plane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) :
        ImageProxy.PlaneProxy {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = buffer
    }

    /** A YUV_420_888 frame in NV21 memory, converted from ARGB with the full-range BT.601 matrix. */
    private class Frame(picture: Bitmap) : ImageProxy {
        val closed = CountDownLatch(1)
        private val frameWidth = picture.width and 1.inv()
        private val frameHeight = picture.height and 1.inv()
        private val frameTimestamp = System.nanoTime()
        private var crop = Rect(0, 0, frameWidth, frameHeight)
        private val proxyPlanes: Array<ImageProxy.PlaneProxy>

        init {
            val nv21 = ByteArray(frameWidth * frameHeight * 3 / 2)
            val argb = IntArray(frameWidth * frameHeight)
            picture.getPixels(argb, 0, frameWidth, 0, 0, frameWidth, frameHeight)
            for (y in 0 until frameHeight) for (x in 0 until frameWidth) {
                val c = argb[y * frameWidth + x]
                val r = c shr 16 and 0xFF; val g = c shr 8 and 0xFF; val b = c and 0xFF
                nv21[y * frameWidth + x] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    val uv = frameWidth * frameHeight + (y / 2) * frameWidth + x
                    nv21[uv] = (0.5 * r - 0.419 * g - 0.081 * b + 128).toInt().coerceIn(0, 255).toByte()
                    nv21[uv + 1] = (-0.169 * r - 0.331 * g + 0.5 * b + 128).toInt().coerceIn(0, 255).toByte()
                }
            }
            fun slice(from: Int, length: Int) = ByteBuffer.wrap(nv21, from, length).slice()
            val chroma = frameWidth * frameHeight / 2 - 1
            proxyPlanes = arrayOf(
                Plane(slice(0, frameWidth * frameHeight), frameWidth, 1),
                Plane(slice(frameWidth * frameHeight + 1, chroma), frameWidth, 2),
                Plane(slice(frameWidth * frameHeight, chroma), frameWidth, 2),
            )
        }

        override fun close() = closed.countDown()
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, frameWidth, frameHeight) }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getHeight() = frameHeight
        override fun getWidth() = frameWidth
        override fun getPlanes() = proxyPlanes
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = frameTimestamp
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
        override fun getImage(): Image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = frameWidth
            override fun getHeight() = frameHeight
            override fun getTimestamp() = frameTimestamp
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes(): Array<Image.Plane> = proxyPlanes.map { p ->
                object : Image.Plane() {
                    override fun getRowStride() = p.rowStride
                    override fun getPixelStride() = p.pixelStride
                    override fun getBuffer(): ByteBuffer = p.buffer.duplicate()
                }
            }.toTypedArray()
            override fun close() {}
        }
    }
}
