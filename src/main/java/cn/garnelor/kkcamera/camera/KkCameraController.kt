/*
 * Wraps CameraX so one Preview, ImageCapture and ImageAnalysis trio, built once in init, can be
 * bound to a lifecycle and re-bound to the other lens. start() binds all three and records the
 * provider, owner and analyzer; flip() replays those with the opposite facing, so it does nothing
 * until start() has run once. Flash mode is tracked as a position in a fixed AUTO, ON, OFF cycle
 * that both flash setters keep in step. Analysis frames go to one single-thread executor held in
 * the companion and shared by every instance; shutdownExecutor() drops it, and the next start()
 * creates a fresh one.
 */
package cn.garnelor.kkcamera.camera

import android.content.Context
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * CameraX 用例封装。
 *
 * 用例组合:
 *  - Preview        — 屏幕取景
 *  - ImageCapture   — 拍照(CAPTURE_MODE_MINIMIZE_LATENCY)
 *  - ImageAnalysis  — 实时帧流给识别逻辑
 *
 * 扩展倍率:后置相机"广角化"——对支持的设备(部分 Android 多摄)调
 * `setZoomRatio(minZoomRatio)` 切到最广角物理镜头;不支持就停在 1×(主摄)。
 */
class KkCameraController(private val context: Context) {

    val preview: Preview
    val imageCapture: ImageCapture
    val imageAnalysis: ImageAnalysis

    /**
     * Replaced by each start(); stays null before that, so widenToRearWideAngle() returns without
     * zooming.
     */
    private var camera: Camera? = null
    /** 当前镜头方向:0=前 1=后(对应 CameraSelector.LENS_FACING_*)。供主界面翻转/提示用 */
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK

    val currentLensFacing: Int get() = lensFacing

    // 启动 bind 时持久化的参数,给 flip() 重新 bind 用
    private var boundProvider: ProcessCameraProvider? = null
    private var boundOwner: LifecycleOwner? = null
    private var boundAnalyzer: ImageAnalysis.Analyzer? = null

    init {
        preview = Preview.Builder().build()
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            // 默认闪光 AUTO，与 flashIndex 0 一致
            .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
            .build()
        imageAnalysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
    }

    /**
     * 绑定生命周期 + 三个用例。`lensFacing` 决定使用前/后置镜头。
     * 绑定前先调 unbindAll 解绑已有用例。
     */
    fun start(
        cameraProvider: ProcessCameraProvider,
        lensFacing: Int,
        lifecycleOwner: LifecycleOwner,
        analyzer: ImageAnalysis.Analyzer,
    ) {
        // All arguments are stored before binding so flip() can later rebind with the same owner
        // and analyzer.
        this.lensFacing = lensFacing
        boundProvider = cameraProvider
        boundOwner = lifecycleOwner
        boundAnalyzer = analyzer

        // 先解绑所有用例,避免上一个 camera 残留与新 bind 抢占资源
        cameraProvider.unbindAll()

        val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        camera = cameraProvider.bindToLifecycle(
            lifecycleOwner, selector,
            preview, imageCapture, imageAnalysis,
        )

        // 先 clear 上一轮 bind 设过的 analyzer,再设新的
        imageAnalysis.clearAnalyzer()
        // executor() returns the same shared thread on every call, so repeated starts and flips
        // add no threads.
        imageAnalysis.setAnalyzer(executor(), analyzer)

        // 后置镜头:把变焦拉到硬件最小值(自动选最广角物理镜头)。
        // 前置镜头不需要动
        if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            widenToRearWideAngle()
        }
    }

    /**
     * Position in flashCycle; 0 is AUTO, matching the flash mode set in init.
     */
    private var flashIndex: Int = 0
    private val flashCycle = intArrayOf(ImageCapture.FLASH_MODE_AUTO, ImageCapture.FLASH_MODE_ON, ImageCapture.FLASH_MODE_OFF)

    /**
     * 前后置镜头翻转。用上次保存的 provider/owner/analyzer 重新 bind,
     * 同时把分析 executor 复用,避免每次翻转都 new executor。
     */
    fun flip() {
        val provider = boundProvider ?: return
        val owner = boundOwner ?: return
        val analyzer = boundAnalyzer ?: return
        // Only BACK maps to FRONT; any other stored value, including FRONT, maps to BACK.
        val nextFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        start(provider, nextFacing, owner, analyzer)
    }

    /** 当前闪光模式 → 下次点击切换到下一个:AUTO → ON → OFF → AUTO ... */
    fun cycleFlashMode(): Int {
        // Wraps around: from index 2 (OFF), (2 + 1) % 3 = 0, giving AUTO.
        flashIndex = (flashIndex + 1) % flashCycle.size
        val mode = flashCycle[flashIndex]
        imageCapture.flashMode = mode
        return mode
    }

    /** 直接设置闪光模式,FLASH_MODE_OFF / FLASH_MODE_ON / FLASH_MODE_AUTO */
    fun setFlashMode(mode: Int) {
        // A mode missing from flashCycle yields -1, clamped to 0, so the next cycle gives ON even
        // though imageCapture holds the given mode.
        flashIndex = flashCycle.indexOfFirst { it == mode }.coerceAtLeast(0)
        imageCapture.flashMode = mode
    }

    private fun widenToRearWideAngle() {
        val cam = camera ?: return
        try {
            val state = cam.cameraInfo.zoomState.value
            // A zoom state with no value counts as 1f, so the zoom stays unchanged.
            val minRatio = state?.minZoomRatio ?: 1f
            // minZoomRatio < 1 说明设备有超广角硬件(部分 Android 多摄):
            // 设到 minZoomRatio 会自动映射到那颗最广角物理镜头。结果就是"比 1× 还广"。
            if (minRatio < 1f) {
                cam.cameraControl.setZoomRatio(minRatio)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "setZoomRatio failed: ${t.message}")
        }
    }

    companion object {
        private const val TAG = "KkCameraController"
        @Volatile private var analyzerExecutor: ExecutorService? = null
        private fun executor(): ExecutorService = analyzerExecutor ?: synchronized(this) {
            analyzerExecutor ?: Executors.newSingleThreadExecutor().also { analyzerExecutor = it }
        }

        /**
         * Clearing the field under the same lock makes the next executor() call build a new thread
         * rather than return the shut-down one.
         */
        fun shutdownExecutor() {
            synchronized(this) {
                analyzerExecutor?.shutdown()
                analyzerExecutor = null
            }
        }
    }
}
