/*
 * Stand-in for the camera device's part in still capture, for runs in Robolectric, whose capture
 * session completes no capture. Three Robolectric shadows, registered for every run in
 * src/test/resources/robolectric.properties:
 *  - PreviewSurfaceStandIn gives PreviewView's SurfaceView a valid Surface and calls its holder's
 *    callbacks once PreviewView sets the surface size, so CameraX opens its capture session;
 *  - CaptureSessionStandIn answers each repeating request with a capture result, and each still
 *    request with a JPEG of the picture in front of the camera (CameraStandIn.picture), handed to
 *    the JPEG image reader among the request's targets, and a capture result of the same timestamp;
 *  - ImageReaderStandIn records which reader owns each Surface and serves the images handed to it.
 */
package standin

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers

@Implements(SurfaceView::class)
class PreviewSurfaceStandIn : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val surface = object : Surface() { override fun isValid() = true }
        override fun getSurface(): Surface = surface
        override fun setFixedSize(surfaceWidth: Int, surfaceHeight: Int) {
            Handler(Looper.getMainLooper()).post {
                for (callback in callbacks.toList()) {
                    callback.surfaceCreated(this)
                    callback.surfaceChanged(this, PixelFormat.RGBA_8888, surfaceWidth, surfaceHeight)
                }
            }
        }
    }

    @Implementation
    public override fun getHolder(): SurfaceHolder = holder
}

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class CaptureSessionStandIn : ShadowCameraCaptureSessionImpl() {
    @RealObject private lateinit var session: CameraCaptureSession

    @Implementation
    public override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback): Int {
        complete(request, System.nanoTime(), executor, callback)
        return sequence.incrementAndGet()
    }

    @Implementation
    fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback): Int {
        for (request in requests) {
            val timestamp = System.nanoTime()
            for (target in request.targets) {
                val reader = ImageReaderStandIn.owners[target]?.takeIf { it.imageFormat == ImageFormat.JPEG } ?: continue
                Shadow.extract<ImageReaderStandIn>(reader).hand(jpeg(request, reader.width, reader.height), timestamp)
            }
            complete(request, timestamp, executor, callback)
        }
        return sequence.incrementAndGet()
    }

    private fun complete(request: CaptureRequest, timestamp: Long, executor: Executor, callback: CaptureCallback) {
        val result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, timestamp).build()
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mRequest", request)
        val frame = frames.incrementAndGet().toLong()
        executor.execute {
            callback.onCaptureStarted(session, request, timestamp, frame)
            callback.onCaptureCompleted(session, request, result)
        }
    }

    /** The picture in front of the camera at the reader's size, as the request asks for it. */
    private fun jpeg(request: CaptureRequest, jpegWidth: Int, jpegHeight: Int): ByteArray {
        val picture = CameraStandIn.picture ?: Bitmap.createBitmap(jpegWidth, jpegHeight, Bitmap.Config.ARGB_8888)
        val file = File.createTempFile("still", ".jpg")
        file.outputStream().use {
            Bitmap.createScaledBitmap(picture, jpegWidth, jpegHeight, true)
                .compress(Bitmap.CompressFormat.JPEG, request.get(CaptureRequest.JPEG_QUALITY)?.toInt() ?: 95, it)
        }
        val orientation = when (request.get(CaptureRequest.JPEG_ORIENTATION)) {
            90 -> ExifInterface.ORIENTATION_ROTATE_90
            180 -> ExifInterface.ORIENTATION_ROTATE_180
            270 -> ExifInterface.ORIENTATION_ROTATE_270
            else -> ExifInterface.ORIENTATION_NORMAL
        }
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return file.readBytes().also { file.delete() }
    }

    private companion object {
        val sequence = AtomicInteger()
        val frames = AtomicInteger()
    }
}

@Implements(ImageReader::class)
class ImageReaderStandIn : ShadowImageReader() {
    @RealObject private lateinit var reader: ImageReader
    private val images = ConcurrentLinkedQueue<Image>()

    @Implementation
    public override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { owners[it] = reader }

    /** Queues a JPEG still and tells the reader's listener, as the device's buffer queue would. */
    fun hand(jpeg: ByteArray, timestamp: Long) {
        images += Still(jpeg, reader.width, reader.height, timestamp)
        val listener = ReflectionHelpers.getField<ImageReader.OnImageAvailableListener?>(reader, "mListener") ?: return
        ReflectionHelpers.getField<Executor>(reader, "mListenerExecutor").execute { listener.onImageAvailable(reader) }
    }

    @Implementation
    fun acquireNextImage(): Image? = images.poll()

    @Implementation
    fun acquireLatestImage(): Image? = generateSequence { images.poll() }.lastOrNull()

    private class Still(jpeg: ByteArray, private val stillWidth: Int, private val stillHeight: Int, private val time: Long) : Image() {
        private val plane = object : Image.Plane() {
            private val bytes = ByteBuffer.wrap(jpeg)
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = bytes
        }
        init { mIsImageValid = true }
        override fun getFormat() = ImageFormat.JPEG
        override fun getWidth() = stillWidth
        override fun getHeight() = stillHeight
        override fun getTimestamp() = time
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Image.Plane> = arrayOf(plane)
        override fun close() { mIsImageValid = false }
    }

    companion object {
        val owners: MutableMap<Surface, ImageReader> = Collections.synchronizedMap(WeakHashMap())
    }
}
