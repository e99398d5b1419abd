/*
 * Drives the camera screen: it binds a KkCameraController to the preview and reacts to each
 * analysis frame in onFrame. Each frame goes through FrameAnalyzer, then DecisionEngine at most
 * every 500 ms, then CloudAdvisor at most every 3000 ms when cloud mode is on, and then, in
 * portrait mode, the ML Kit pose detector and PoseCoach. All of these write to the same advice
 * card. Timestamps, flags and lensFacing are shared between the frame callback and main-thread
 * handlers, which is why they are volatile or atomic. Buttons that need the camera do nothing
 * until the controller exists, because setupCamera creates it asynchronously.
 */
package cn.garnelor.kkcamera

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import cn.garnelor.kkcamera.ai.CaptureAdvice
import cn.garnelor.kkcamera.ai.DecisionEngine
import cn.garnelor.kkcamera.ai.FrameAnalyzer
import cn.garnelor.kkcamera.ai.SceneSignal
import cn.garnelor.kkcamera.ai.pose.PoseCoach
import cn.garnelor.kkcamera.camera.KkCameraController
import cn.garnelor.kkcamera.net.CloudAdvisor
import cn.garnelor.kkcamera.ui.PoseOverlayView
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * KK Camera 主界面 —— 完整的拍照体验。
 *
 *  UI 布局：
 *   - 顶部：场景标签（显示当前识别到的场景）
 *   - 中部：取景框 + 【建议反馈卡】（AI 给出的拍摄建议）
 *   - 底部：模式切换栏（夜景 / 人像 / 拍照）
 *   - 底部操作栏（闪光灯 / 快门 / 翻转 / 设置）
 *
 *  核心流程：CameraX 出帧 -> [FrameAnalyzer] 出 SceneSignal
 *           -> [DecisionEngine] 出【建议反馈】 -> 刷新 UI。
 *
 *  该类只负责串联各模块与 Activity 生命周期，具体逻辑分散在各自文件中。
 */
class MainActivity : AppCompatActivity() {

    // ---------- 视图引用 ----------
    private lateinit var cameraPreview: PreviewView
    private lateinit var sceneLabel: TextView
    private lateinit var poseOverlay: PoseOverlayView
    private lateinit var reasoningCard: TextView
    private lateinit var modeNight: TextView
    private lateinit var modePortrait: TextView
    private lateinit var modePhoto: TextView
    private lateinit var flashBtn: ImageButton
    private lateinit var shutterBtn: ImageButton
    private lateinit var flipBtn: ImageButton
    private lateinit var settingsBtn: ImageButton
    /**
     * Stays null until the provider future in setupCamera resolves. Until then takePhoto returns
     * early and cycleFlash skips applying the mode. flipCamera uses null to decide whether to
     * rebuild the camera.
     */
    private var controller: KkCameraController? = null

    // ---------- AI 引擎 ----------
    private val frameAnalyzer = FrameAnalyzer()
    /**
     * Refers to DecisionEngine itself rather than constructing a new instance.
     */
    private val decisionEngine = DecisionEngine
    private val poseCoach = PoseCoach()

    // 云端设置（从 SharedPreferences 读取）
    @Volatile private var cloudEnabled = false

    // 云端请求节流
    @Volatile private var lastCloudAt = 0L
    /**
     * compareAndSet(false, true) lets at most one cloud request be in flight. Every path that wins
     * the flag must set it back to false, or cloud advice stops for good.
     */
    private val cloudBusy = AtomicBoolean(false)

    // 节流：建议反馈不需要每帧刷新，限制到 ~ 2 次/秒
    @Volatile private var lastDecisionAt = 0L
    @Volatile private var latestSignal: SceneSignal? = null

    // 后置/前置镜头
    @Volatile private var lensFacing = CameraSelector.LENS_FACING_BACK

    // 闪光灯轮换顺序：关 -> 自动 -> 开
    private val flashCycle = listOf(
        ImageCapture.FLASH_MODE_OFF to "关闭",
        ImageCapture.FLASH_MODE_AUTO to "自动",
        ImageCapture.FLASH_MODE_ON to "打开"
    )
    /**
     * Index into flashCycle, starting at AUTO. Taps then go to ON (2), then wrap to OFF (0).
     */
    @Volatile private var flashIndex = 1 // 默认自动

    // ---------- 相机权限 ----------
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) setupCamera() else {
            // Without the camera there is nothing to show, so the activity closes after the toast.
            Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    // ---------- Pose 检测（人像模式用，懒加载） ----------
    private val poseDetectorLazy = lazy {
        val options = PoseDetectorOptions.Builder()
            .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
            .build()
        PoseDetection.getClient(options)
    }
    /**
     * Delegating through the kept Lazy lets onDestroy call isInitialized() and close the detector
     * without creating one that was never used.
     */
    private val poseDetector by poseDetectorLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLogger.init(this)
        setContentView(R.layout.activity_main)

        // Views must be bound first, because the setup calls below and the camera callbacks use
        // these lateinit fields.
        bindViews()
        readPrefs()
        setupModeButtons()
        setupControlButtons()

        // 首次启动展示隐私声明，已同意过的用户不再弹出。
        maybeShowPrivacyDialog()

        // 检查 CAMERA 权限，已授予直接启动；未授予时走系统授权流程。
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            setupCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // 回到前台时刷新设置项
    override fun onResume() {
        super.onResume()
        // Reloads the cloud switch after returning, for example from SettingsActivity, so the next
        // frame's cloud check sees the new value.
        readPrefs()
    }
    private fun bindViews() {
        cameraPreview = findViewById(R.id.cameraPreview)
        sceneLabel = findViewById(R.id.sceneLabel)
        poseOverlay = findViewById(R.id.poseOverlay)
        reasoningCard = findViewById(R.id.reasoningCard)
        modeNight = findViewById(R.id.modeNight)
        modePortrait = findViewById(R.id.modePortrait)
        modePhoto = findViewById(R.id.modePhoto)
        flashBtn = findViewById(R.id.flashBtn)
        shutterBtn = findViewById(R.id.shutterBtn)
        flipBtn = findViewById(R.id.flipBtn)
        settingsBtn = findViewById(R.id.settingsBtn)
    }

    /**
     * 读取设置项（云端 AI 总开关）。从 SharedPreferences 读。
     */
    private fun readPrefs() {
        // This is the same preferences file that holds the privacy_accepted flag.
        val prefs = getSharedPreferences("kk_camera", android.content.Context.MODE_PRIVATE)
        cloudEnabled = prefs.getBoolean("cloud_enabled", false)
    }
    /** 模式激活态切换：给被点中的按钮加上 activated。 */
    private fun selectMode(selected: TextView) {
        // Exactly one mode ends up activated. onFrame reads modePortrait.isActivated to decide
        // whether to run pose detection.
        listOf(modeNight, modePortrait, modePhoto).forEach { it.isActivated = (it == selected) }
    }

    private fun setupModeButtons() {
        modeNight.setOnClickListener {
            selectMode(modeNight)
            poseOverlay.visibility = View.GONE
        }
        modePortrait.setOnClickListener {
            selectMode(modePortrait)
            // 人像模式才显示骨架点位
            poseOverlay.visibility = View.VISIBLE
        }
        modePhoto.setOnClickListener {
            selectMode(modePhoto)
            poseOverlay.visibility = View.GONE
        }
        // 默认「拍照」
        modePhoto.isActivated = true
    }

    private fun setupControlButtons() {
        shutterBtn.setOnClickListener { takePhoto() }
        flipBtn.setOnClickListener { flipCamera() }
        flashBtn.setOnClickListener { cycleFlash() }
        // 设置页入口
        settingsBtn.setOnClickListener {
            // Any failure to open settings is swallowed, so the button just does nothing.
            try { startActivity(Intent(this, SettingsActivity::class.java)) } catch (_: Throwable) {}
        }
    }

    /** 轮换闪光灯模式并提示当前模式。 */
    private fun cycleFlash() {
        // The modulo wraps the index: from 2 with size 3, it goes to 0 (OFF). The index and toast
        // advance even when no controller exists yet.
        flashIndex = (flashIndex + 1) % flashCycle.size
        val (mode, label) = flashCycle[flashIndex]
        // A failure in setFlashMode is ignored, and the toast below still reports the new label.
        controller?.let { try { it.setFlashMode(mode) } catch (_: Throwable) {} }
        Toast.makeText(this, "闪光灯：$label", Toast.LENGTH_SHORT).show()
    }

    /** 前后摄像头切换。无控制器时切换朝向后重新搭建相机。 */
    private fun flipCamera() {
        val ctrl = controller
        if (ctrl != null) {
            // 控制器自带翻转能力
            ctrl.flip()
            // Reads the real facing back from the controller so pose mirroring in onFrame matches
            // the active lens.
            lensFacing = ctrl.currentLensFacing
        } else {
            // With no controller yet, only the stored facing is toggled, and setupCamera builds a
            // camera with it.
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK)
                CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
            setupCamera()
        }
    }

    // ---------- 隐私 ----------
    private fun maybeShowPrivacyDialog() {
        val prefs = getSharedPreferences("kk_camera", MODE_PRIVATE)
        // The dialog cannot be dismissed, so the user must either agree, which stores the flag and
        // stops future dialogs, or exit, which finishes the activity.
        if (!prefs.getBoolean("privacy_accepted", false)) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.privacy_title))
                .setMessage(getString(R.string.privacy_message))
                .setPositiveButton(getString(R.string.privacy_agree)) { _, _ ->
                    prefs.edit().putBoolean("privacy_accepted", true).apply()
                }
                .setNegativeButton(getString(R.string.privacy_exit)) { _, _ -> finish() }
                .setCancelable(false)
                .show()
        }
    }

    // ---------- 相机搭建（用 KkCameraController 统一管理） ----------
    private fun setupCamera() {
        try {
            // getInstance is asynchronous. The listener runs on the main executor, so it may touch
            // views and show toasts directly.
            val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
            cameraProviderFuture.addListener({
                try {
                    val cameraProvider = cameraProviderFuture.get()
                    // Each call builds a fresh controller and replaces the previous reference.
                    val ctrl = KkCameraController(this)
                    controller = ctrl

                    // 预览绑到 PreviewView
                    ctrl.preview.setSurfaceProvider(cameraPreview.surfaceProvider)

                    // 绑定用例，帧回调里做 AI 决策
                    ctrl.start(cameraProvider, lensFacing, this) { imageProxy -> onFrame(imageProxy) }
                    // 按预览的显示方向设置拍照的目标旋转
                    try { ctrl.imageCapture.targetRotation = cameraPreview.display.rotation } catch (_: Throwable) {}
                } catch (t: Throwable) {
                    Log.w("KKCamera", "camera init failed", t)
                    Toast.makeText(this, R.string.camera_init_failed, Toast.LENGTH_SHORT).show()
                }
            }, ContextCompat.getMainExecutor(this))
        } catch (t: Throwable) {
            Log.w("KKCamera", "camera provider failed", t)
            Toast.makeText(this, R.string.camera_init_failed, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        controller?.let { try { it.imageCapture.targetRotation = cameraPreview.display.rotation } catch (_: Throwable) {} }
        // Called on the controller type rather than on an instance, so it runs even if controller
        // is null.
        KkCameraController.shutdownExecutor()   // 关闭分析用的 executor
        // 人像模式创建过的 Pose 检测器随界面一起关闭
        if (poseDetectorLazy.isInitialized()) try { poseDetector.close() } catch (_: Throwable) {}
    }

    /**
     * 每帧回调 —— 真正的 AI 决策入口：
     *  1) 本地算法提取场景信号；
     *  2) 节流后用 [DecisionEngine] 做规则决策，输出给拍摄建议卡片；
     *  3) 若用户开启了「云端 AI」，则按节流周期把抽帧发给云端顾问，
     *     结果覆盖到建议卡片（云端失败时保留本地建议）；
     *  4) 人像模式下把帧再交给 ML Kit Pose 做骨架检测。
     */
    private fun onFrame(image: ImageProxy) {
        // Becomes true only when detectPose hands the frame to ML Kit callbacks. The finally block
        // then must not close it.
        var closed = false // pose 异步检测接管帧时,由回调关闭帧,这里不再关闭
        try {
            // 1) 本地信号（失败不影响后续链路；捕获 Throwable 防 OOM/NoClassDef 杀进程）
            var signal: SceneSignal? = null
            // If analysis fails, signal stays null. This skips the rule update and makes the cloud
            // step release its flag without sending anything.
            try { signal = frameAnalyzer.analyze(image) } catch (_: Throwable) {}
            if (signal != null) latestSignal = signal

            val now = System.currentTimeMillis()

            // 2) 规则决策刷新建议卡（约 2 次/秒），含 UI post 也保护
            try {
                // Example: with lastDecisionAt = 1000, a frame at 1400 is skipped and one at 1500
                // runs.
                if (now - lastDecisionAt >= 500L) {
                    // The slot is consumed even when signal is null, so the next attempt waits
                    // another 500 ms.
                    lastDecisionAt = now
                    val s = signal
                    if (s != null) {
                        val advice = try { decisionEngine.decide(s) } catch (_: Throwable) { null }
                        // onFrame may run off the main thread, so UI changes are posted.
                        if (advice != null) runOnUiThread { showAdvice(s, advice) }
                    }
                }

                // 3) 云端顾问（节流，cloudBusy 保证同一时间只有一个请求）
                if (cloudEnabled && now - lastCloudAt >= CLOUD_INTERVAL_MS &&
                    cloudBusy.compareAndSet(false, true)) {
                    // The time is recorded as soon as the flag is claimed. A failed conversion
                    // therefore still delays the next attempt by CLOUD_INTERVAL_MS.
                    lastCloudAt = now
                    val s = signal
                    var bitmap: Bitmap? = null
                    // The conversion runs here, not in the coroutine, because the ImageProxy is
                    // closed when onFrame ends or when pose detection completes.
                    try { bitmap = imageProxyToBitmap(image) } catch (_: Throwable) {}
                    if (s != null && bitmap != null) {
                        // 用 lifecycleScope 跟随 Activity 生命周期:Activity 销毁即自动取消;
                        // 协程内每步独立 try + 兜底把 cloudBusy 还原,任何异常都不会让它永久卡死
                        val scene = s.scene
                        val brightness = s.brightness
                        // bitmap is a var, so it is copied into a val that the coroutine can
                        // capture as non-null.
                        val capturedBitmap = bitmap
                        // Scaling, JPEG encoding and the network call run on a background
                        // dispatcher, away from the frame thread.
                        lifecycleScope.launch(Dispatchers.Default) {
                            val advice = try {
                                // Example: a 640x480 frame gives ratio 0.75, which becomes 480x360
                                // before encoding.
                                val small = scaleDown(capturedBitmap, maxEdge = 480)
                                val jpeg = bitmapToJpegBase64(small, quality = 70)
                                // A null result leaves the current card text untouched.
                                CloudAdvisor.reviewFrame(jpeg, scene, brightness, true)
                            } catch (_: Throwable) {
                                // Releases the flag on any encoding or request failure so the next
                                // interval can try again.
                                cloudBusy.set(false); return@launch   // 编码或请求失败兜底
                            }
                            try {
                                if (advice != null) runOnUiThread {
                                    try { reasoningCard.text = "AI 摄影师｜$advice" }
                                    catch (_: Throwable) {}
                                }
                            } catch (_: Throwable) {
                                cloudBusy.set(false); return@launch
                            }
                            // Normal release once the UI update has been posted.
                            cloudBusy.set(false)
                        }
                    } else {
                        // The flag was claimed but there is no signal or bitmap to send, so it is
                        // freed at once.
                        cloudBusy.set(false)
                    }
                }
            } catch (_: Throwable) {} // 任何 Throwable 都吞掉,不让分析线程崩

            // 4) 人像模式下做 Pose 检测。放在最后：帧交给回调关闭之后，本方法不再读它
            if (modePortrait.isActivated) {
                // Pose detection runs last, because after the hand-off this method must not read
                // the frame again.
                closed = detectPose(image, isFrontFacing = lensFacing == CameraSelector.LENS_FACING_FRONT)
            }
        } catch (_: Throwable) {
        } finally {
            // Closes the frame unless pose callbacks took ownership. Leaving it open would stall
            // delivery of further frames.
            if (!closed) try { image.close() } catch (_: Throwable) {}
        }
    }

    /**
     * This gap between cloud attempts is much longer than the 500 ms rule interval.
     */
    private val CLOUD_INTERVAL_MS = 3000L


    /** 把决策结果刷到 UI 的建议反馈卡 */
    private fun showAdvice(signal: SceneSignal, advice: CaptureAdvice) {
        // UI post 任何 Throwable 都吞掉,避免 runOnUiThread 投递的回调路径让进程崩
        try {
            // The scene label is updated only from the local rule path.
            sceneLabel.text = signal.scene
            // The rule, cloud and pose paths all write this card, and whichever post lands last is
            // shown.
            reasoningCard.text = "${advice.reason}｜${advice.isoSuggestion}"
        } catch (_: Throwable) {}
    }

    // ---------- Pose 检测（人像模式） ----------
    /**
     * 把 ImageProxy 转成 ML Kit Pose 检测输入，拿到骨骼关键点后：
     *  1) 在取景框上绘制骨架点位；
     *  2) 跑关键点姿态诊断 [PoseCoach]，把不达标点作为文案显示。
     * @return true 表示已交由异步回调关闭帧,调用方不应再 close。
     */
    private fun detectPose(image: ImageProxy, isFrontFacing: Boolean): Boolean {
        return try {
            // Without a media image nothing is handed off, and the false result tells onFrame to
            // close the frame itself.
            val mediaImage = image.image ?: return false
            // The rotation is passed so ML Kit interprets the landmarks in upright orientation.
            val rotation = image.imageInfo.rotationDegrees
            val inputImage = InputImage.fromMediaImage(mediaImage, rotation)
            // Dimensions are captured now, because the frame is closed before or while the overlay
            // draws.
            val w = image.width; val h = image.height
            // Processing is asynchronous. The complete listener closes the frame after success or
            // failure, and ImageAnalysis delivers no newer frame until then.
            poseDetector.process(inputImage)
                .addOnSuccessListener { pose ->
                    try {
                        val signals = poseCoach.evaluate(pose)
                        runOnUiThread {
                            try {
                                poseOverlay.updatePose(pose, w, h, isFrontFacing)
                                val bad = signals.filter { !it.ok }
                                // If no PoseCoach signal fails, a success message is shown;
                                // otherwise the failing hints are joined with a full-width
                                // semicolon.
                                reasoningCard.text = if (bad.isEmpty()) "姿势到位 ✓"
                                else bad.joinToString("；") { it.hint }
                            } catch (_: Throwable) {}
                        }
                    } catch (_: Throwable) {}
                }
                .addOnCompleteListener {
                    // 回调完成后关闭这一帧，释放资源（失败也要关，避免背压卡死）
                    try { image.close() } catch (_: Throwable) {}
                }
            // Returning true tells onFrame that the frame is now owned by the callbacks.
            true   // 帧交给了回调关闭
        } catch (_: Throwable) { false }
    }

    // ---------- 拍照（CameraX + MediaStore 保存到相册） ----------
    private fun takePhoto() {
        // Taps before the camera is ready are ignored.
        val ctrl = controller ?: return
        try {
            // 文件名带时间戳，存到系统相册
            val name = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "KK_$name.jpg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // The image is saved under DCIM/KKCamera in shared media storage.
                put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/KKCamera")
            }
            val outputOptions = ImageCapture.OutputFileOptions
                .Builder(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                .build()
            // Callbacks run on the main executor, so they can show toasts directly.
            ctrl.imageCapture.takePicture(
                outputOptions, ContextCompat.getMainExecutor(this),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        Toast.makeText(this@MainActivity, getString(R.string.saved_toast),
                            Toast.LENGTH_SHORT).show()
                    }
                    override fun onError(exception: ImageCaptureException) {
                        Toast.makeText(this@MainActivity, getString(R.string.save_failed_toast),
                            Toast.LENGTH_SHORT).show()
                    }
                }
            )
        } catch (t: Throwable) {
            Toast.makeText(this, getString(R.string.save_failed_toast), Toast.LENGTH_SHORT).show()
        }
    }

    // ---------- 图像工具：抽帧 ----------

    /** ImageProxy(YUV_420_888) -> Bitmap，并按旋转角度转正。任意一步失败都降级为 null。 */
    private fun imageProxyToBitmap(image: ImageProxy): Bitmap? = try {
        // Copies the three YUV planes into one array ordered Y, then V, then U, which is the byte
        // order NV21 expects.
        val yBuffer = image.planes[0].buffer
        val uBuffer = image.planes[1].buffer
        val vBuffer = image.planes[2].buffer
        val ySize = yBuffer.remaining()
        val uSize = uBuffer.remaining()
        val vSize = vBuffer.remaining()
        // The array is sized to the sum of the three buffers' remaining bytes.
        val nv21 = ByteArray(ySize + uSize + vSize)
        yBuffer.get(nv21, 0, ySize)
        vBuffer.get(nv21, ySize, vSize)
        uBuffer.get(nv21, ySize + vSize, uSize)
        val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
        val out = ByteArrayOutputStream()
        // The whole frame is encoded to JPEG at quality 90 and decoded back to get a Bitmap.
        yuvImage.compressToJpeg(Rect(0, 0, image.width, image.height), 90, out)
        val bytes = out.toByteArray()
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The bitmap is turned upright using the frame's rotation, so the cloud sees the scene as
        // displayed.
        rotateBitmap(bmp, image.imageInfo.rotationDegrees.toFloat())
    } catch (_: Throwable) { null }

    private fun rotateBitmap(src: Bitmap?, degrees: Float): Bitmap? = try {
        // A null source or a zero angle returns the input without allocating.
        if (src == null || degrees == 0f) src
        else {
            val m = Matrix().apply { postRotate(degrees) }
            // Rotating with filtering on creates a new bitmap. On failure the unrotated source is
            // returned.
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        }
    } catch (_: Throwable) { src }

    /** 按最长边等比缩小位图（上云前降分辨率）。 */
    private fun scaleDown(src: Bitmap, maxEdge: Int): Bitmap {
        val longEdge = maxOf(src.width, src.height)
        // Images already within the limit are returned as-is, without a copy.
        if (longEdge <= maxEdge) return src
        val ratio = maxEdge.toFloat() / longEdge
        // The floor of 1 keeps extreme aspect ratios valid. For example, 2000x1 scales to 480x0,
        // which becomes 480x1.
        val w = (src.width * ratio).toInt().coerceAtLeast(1)
        val h = (src.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, w, h, true)
    }

    private fun bitmapToJpegBase64(bitmap: Bitmap, quality: Int): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // NO_WRAP produces a single line with no newline characters in the encoded string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
