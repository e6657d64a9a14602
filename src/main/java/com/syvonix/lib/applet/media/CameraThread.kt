/*
 * Runs a camera on its own handler thread and drives it for outside callers. prepare stores the
 * CameraHost and output directories and starts the thread; once its looper is prepared,
 * cameraHandler is built and readiness is reported through the open callback. Most camera work is
 * posted to cameraHandler so it runs in order on that thread, while flags such as ready and
 * scanCodeMode and the videoRecorder field are also read from the calling thread. Opening picks a
 * front or back camera id and a resolution, then runs any pending task. Recording sends preview
 * frames through a side-specific transform chain into an encoder, while photos are decoded,
 * rotated, scaled to cover the fixed surface size, centre-cropped and written as JPEG.
 */
package com.syvonix.lib.applet.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.media.CameraHost.Size
import com.syvonix.lib.applet.media.encoder.AVEncoderManager
import com.syvonix.lib.applet.media.transform.TransformChain
import com.syvonix.lib.applet.media.transform.effect.CropTransform
import com.syvonix.lib.applet.media.transform.effect.I420ToNv21Transform
import com.syvonix.lib.applet.media.transform.effect.MirrorTransform
import com.syvonix.lib.applet.media.transform.effect.Nv12ToI420Transform
import com.syvonix.lib.applet.media.transform.effect.RotateTransform
import com.syvonix.lib.applet.media.transform.effect.ScaleTransform
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.camera.CodeScanner
import com.google.zxing.Result
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

/**
 * Extends HandlerThread, so start() launches the looper. prepare must run before any method that
 * touches cameraHandler or config, since both are lateinit and are assigned only in prepare or
 * onLooperPrepared.
 */
class CameraThread(private val cameraId: Int, context: Context) : HandlerThread("camera"), ICameraWrapper {

    /**
     * Held weakly so this thread does not keep the context alive; getContext and startRecord use
     * !! on it, so they throw once the context is gone or close has cleared it.
     */
    private val contextRef = WeakReference(context)
    /**
     * Last applied flash mode and resolution, stored when an open succeeds and reused by
     * resumeCamera and startPreview.
     */
    private var flashMode: String = "off"
    private var resolution: String = "medium"
    private lateinit var cameraHandler: Handler
    private val handlerCallback = MessageCallback
    private val stateListener = PreviewStateListener()
    private val frameCallback = FrameLoader()
    /**
     * Both chains share these stage instances, so the zoom and crop settings made in
     * selectPipeline apply to whichever chain is returned.
     */
    private val cropStage = Nv12ToI420Transform()
    private val rotateStage90 = RotateTransform(90)
    private val rotateStage270 = RotateTransform(270)
    private val zoomStage = ScaleTransform()
    private val sizeStage = CropTransform(1, 1)
    private val fpsStage = I420ToNv21Transform()
    private val orientationStage = MirrorTransform()
    /**
     * Runs CHECK_TASK_DELAY_MILLIS after a successful focus and re-triggers auto-focus only while
     * focusing is still set. It then clears focusing and removes itself, so the next success
     * starts a new cycle.
     */
    private val focusTask = Runnable {
        if (!isCameraOpenInternal()) return@Runnable
        if (!focusing) return@Runnable
        camera?.autoFocus(stateListener)
        cancelFocusResetInternal()
    }
    private val backPipeline: TransformChain
    private val frontPipeline: TransformChain
    private var frameBuffer: ByteArray? = null
    private var frameListener: ICameraWrapper.FrameCallback? = null
    private var pendingTask: Runnable? = null
    private var codeScanner: CodeScanner? = null
    private var scanResultListener: ICameraWrapper.ScanCallback? = null
    private var cameraPosition: String? = null
    private var frameSize: String? = null
    private var camera: CameraHost? = null
    private var cameraParams: CameraParams? = null
    private lateinit var config: ICameraWrapper.OutputDirs
    private var onPreparedListener: ICameraWrapper.OpenCallback? = null
    /**
     * True while paused: pauseCamera sets it once it decides to release, and the resumeCamera open
     * callback clears it on success or failure.
     */
    private var ready: Boolean = false
    private var videoRecorder: AVEncoderManager? = null
    private var focusing: Boolean = false
    private var scanCodeMode: Boolean = false

    init {
        // The back chain rotates by 90 degrees; the front chain rotates by 270 and adds a mirror
        // stage before the final conversion stage.
        backPipeline = TransformChain(arrayListOf(cropStage, rotateStage90, zoomStage, sizeStage, fpsStage), TransformChain.DebugLogger(context))
        frontPipeline =
            TransformChain(arrayListOf(cropStage, rotateStage270, zoomStage, sizeStage, orientationStage, fpsStage), TransformChain.DebugLogger(context))
    }

    /**
     * Teardown runs on the camera thread after work already posted. quitSafely lets messages
     * already due finish, and then run returns and clears camera.
     */
    override fun close() {
        cameraHandler.post {
            codeScanner?.stop()
            releaseCamera()
            if (isRecording()) {
                stopRecord()
            }
            contextRef.clear()
            cameraParams = null
            codeScanner = null
            pendingTask = null
            camera = null
            quitSafely()
        }
    }

    /**
     * Called on the new thread before its loop starts, so cameraHandler exists when the open
     * callback runs; the listener is dropped after one use.
     */
    override fun onLooperPrepared() {
        cameraHandler = Handler(looper, handlerCallback)
        onPreparedListener?.onCameraReady(this)
        onPreparedListener = null
    }

    override fun run() {
        // super.run blocks until the looper quits, so clearCamera runs only after close or another
        // quit.
        super.run()
        clearCamera()
    }

    override fun setFlashMode(mode: String) {
        cameraHandler.post {
            if (!isCameraOpenInternal()) return@post
            // In scan-code mode "on" becomes "torch" so the light stays lit during scanning; other
            // modes pass through unchanged.
            val torchMode = if (isCameraInUse() && (mode == "on" || mode == "torch")) {
                "torch"
            } else {
                mode
            }
            camera?.setFlashMode(torchMode)
            flashMode = torchMode
        }
    }

    private fun releaseCamera() {
        camera?.run {
            // The flash is turned off before closing, so the light is not left on after release.
            setFlashMode("off")

            close()
        }
    }

    /**
     * Sets the shared zoom and crop stages from the current preview and surface sizes, then picks
     * a chain by cameraPosition; any value other than "back", null included, gets the front chain.
     */
    private fun selectPipeline(): TransformChain {
        val (cropSize, _, scale) = getVideoSize()
        zoomStage.scale = scale
        sizeStage.setTarget(cropSize.width, cropSize.height)
        return when (cameraPosition) {
            "back" -> backPipeline
            else -> frontPipeline
        }
    }

    override fun isRecording(): Boolean {
        return videoRecorder != null
    }

    private fun getVideoSize(): Triple<Size, Size, Float> {
        return getVideoSizeWithCrop()
    }

    /**
     * Returns the crop target, the raw preview size and a scale factor. The preview is swapped to
     * portrait, and the scale maps its width onto the surface width: a 1280x720 preview becomes
     * 720x1280, and a 1080-wide surface gives 1080/720 = 1.5. An odd surface height is rounded
     * down, so 1921 becomes 1920.
     */
    private fun getVideoSizeWithCrop(): Triple<Size, Size, Float> {
        val ps = camera!!.getPreviewSize()
        val psAfterCorrection = Size(ps.height, ps.width)
        FinAppTrace.d(TAG, "getVideoSizeWithCrop ps=$ps psAfterCorrection=$psAfterCorrection")
        val videoFixedSize = camera!!.getFixedSurfaceSize()
        FinAppTrace.d(TAG, "getVideoSizeWithCrop videoFixedSize=$videoFixedSize")

        val scale = videoFixedSize.width * 1f / psAfterCorrection.width
        return Triple(Size(videoFixedSize.width, videoFixedSize.let { if (it.height % 2 != 0) it.height - 1 else it.height }), ps, scale)
    }

    private fun isCameraOpenInternal(): Boolean {
        return camera?.isOpen() == true
    }

    private fun clearCamera() {
        camera = null
    }

    private fun scheduleFocusResetInternal() {
        focusing = true
        cameraHandler.postDelayed(focusTask, CHECK_TASK_DELAY_MILLIS)
    }

    private fun cancelFocusResetInternal() {
        focusing = false
        cameraHandler.removeCallbacks(focusTask)
    }

    private fun cancelScannerInternal() {
        codeScanner?.run {
            stop()
            codeScanner = null
        }
    }

    override fun getCameraId(): Int {
        return cameraId
    }

    override fun getOutputPath(): String? {
        return frameSize
    }

    /**
     * Returns early when already paused or when no camera is open. Otherwise it stops any
     * recording and cancels the scanner on the camera thread. It then marks the paused state at
     * once and posts the release.
     */
    override fun pauseCamera() {
        if (isReady()) {
            return
        }
        if (!isCameraOpenInternal()) return
        if (isRecording()) {
            stopRecord()
        }
        if (scanCodeMode) {
            cameraHandler.post {
                cancelScannerInternal()
            }
        }
        ready = true
        cameraHandler.post {
            releaseCamera()
        }
    }

    override fun startRecord() {

        // When paused, startVideo runs only after resumeCamera reopens the camera, and it ignores
        // the success flag passed to that callback.
        fun startVideo() {
            if (!isCameraOpenInternal()) return
            if (isRecording()) return
            cameraHandler.post {
                // Checked again on the camera thread, because two calls can both pass the outer
                // check before either posted block runs.
                if (isRecording()) return@post
                val file = File(config.videoDir, "${System.currentTimeMillis()}.mp4")
                val (_, vs) = getVideoSize()
                val transform = selectPipeline()
                // The encoder is sized by what the chain predicts it outputs from the raw preview
                // size, not by the raw size.
                val size = transform.predictSize(vs.width, vs.height)
                videoRecorder = AVEncoderManager(contextRef.get()!!)
                videoRecorder?.startRecording(file.absolutePath, size.width, size.height)

                videoRecorder!!.yuvListener.setTransformChain(transform)
                camera?.addPreviewCallback(videoRecorder!!.yuvListener)
            }
        }

        if (isReady()) resumeCamera { startVideo() }
        else startVideo()
    }

    override fun getVideoPath(): String? {
        return cameraPosition
    }

    override fun isOpened(): Boolean {
        return camera != null
    }

    fun getContext(): Context {
        return contextRef.get()!!
    }

    fun isReady(): Boolean {
        return ready
    }

    /**
     * Only the frame callback is detached. Dropping frameBuffer makes the next frame allocate a
     * buffer for its own size.
     */
    override fun stopPreview() {
        camera?.removePreviewCallback(frameCallback)
        frameBuffer = null
        frameListener = null
    }

    /**
     * Switches to the other camera side; in scan-code mode it returns without switching.
     */
    override fun startPreview() {
        if (isCameraInUse()) {
            return
        }
        cameraHandler.post {
            releaseCamera()
            // While recording, a pending task re-attaches the encoder listener, using a chain
            // chosen for the new side, once the reopen succeeds.
            if (isRecording()) {

                setPendingTask {
                    videoRecorder!!.yuvListener.setTransformChain(selectPipeline())
                    camera?.addPreviewCallback(videoRecorder!!.yuvListener)
                }
            }
            // A null cameraPosition maps to "back".
            val previousIndex = when (cameraPosition) {
                "back" -> "front"
                else -> "back"
            }
            openCameraInternal(
                previousIndex,
                cameraParams?.resolution ?: "medium",
                flashMode
            )
        }
    }

    override fun isCameraInUse(): Boolean {
        return cameraParams?.isScanCodeMode ?: false
    }

    override fun open(
        context: Context,
        params: CameraParams,
        openResult: ((Boolean) -> Unit)?
    ) {
        cameraParams = params
        scanCodeMode = params.isScanCodeMode
        // An empty frameSize falls back to "small".
        if (params.frameSize.isNotEmpty()) {
            setOutputDir(params.frameSize)
        } else {
            setOutputDir("small")
        }
        // Scan mode always uses the back camera
        val (initialCameraIndex, initialFlashMode) = if (scanCodeMode) {
            "back" to when {
                params.flash == "on" || params.flash == "torch" -> "torch"
                else -> params.flash
            }
        } else {
            params.devicePosition to params.flash
        }
        openCameraInternal(initialCameraIndex, params.resolution, initialFlashMode) {
            if (it && params.isScanCodeMode) {
                initScanner(context)
            }
            openResult?.invoke(it)
        }
    }

    override fun setOutputDir(frameSize: String) {
        this.frameSize = frameSize
    }

    override fun takePhoto(quality: String, onTaken: ICameraWrapper.PhotoCallback?) {
        if (!isOpened()) {
            return
        }
        // Unknown quality names get 75, the same as "normal".
        val jpegQuality = when (quality) {
            "low" -> 60
            "normal" -> 75
            "high" -> 90
            else -> 75
        }
        cameraHandler.post {
            camera?.takePicture(object : CameraHost.FrameFilter {
                // Returns true both after saving and after an error; that value is handed back to
                // CameraHost.
                override fun accept(frame: ByteArray, orientation: Int): Boolean {
                    return try {
                        val size = camera!!.getFixedSurfaceSize()
                        var bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.size)
                        val matrix = Matrix()
                        // Front frames are rotated by -90 degrees and flipped horizontally; back
                        // frames are rotated by 90.
                        if (cameraPosition == "front") {
                            matrix.postRotate(-90f, bitmap.width / 2f, bitmap.height / 2f)
                            matrix.postScale(-1f, 1f)
                        } else {
                            matrix.postRotate(90f, bitmap.width / 2f, bitmap.height / 2f)
                        }
                        val decodedBitmap = bitmap
                        bitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            bitmap.width,
                            bitmap.height,
                            matrix,
                            true
                        )

                        decodedBitmap.recycle()
                        // The output size is taken from the rotated bitmap, so it matches it.
                        val (width: Int, height: Int) = bitmap.width to bitmap.height

                        // Scales by the larger ratio so the image covers the surface in both
                        // directions, then crops the centre. Example: a 720x1280 photo into a
                        // 1080x1800 surface gives ratios 1.5 and 1.40625; 1.5 yields 1080x1920,
                        // and the crop starts at y = (1920 - 1800) / 2 = 60.
                        val scaleX = (size.width.toFloat() / width)
                        val scaleY = (size.height.toFloat() / height)
                        val scaleRate = scaleX.coerceAtLeast(scaleY)
                        val scaledBitmap =
                            Bitmap.createScaledBitmap(bitmap, (width * scaleRate).toInt(), (height * scaleRate).toInt(), true)
                        bitmap.recycle()
                        val croppedBitmap = Bitmap.createBitmap(
                            scaledBitmap,
                            (scaledBitmap.width - size.width) / 2,
                            (scaledBitmap.height - size.height) / 2,
                            size.width,
                            size.height
                        )
                        scaledBitmap.recycle()

                        val outputFile = File(config.photoDir, "${System.currentTimeMillis()}.jpg")
                        FileOutputStream(outputFile).use { fileOutputStream ->
                            croppedBitmap.compress(
                                Bitmap.CompressFormat.JPEG,
                                jpegQuality,
                                fileOutputStream
                            )
                            fileOutputStream.flush()
                        }
                        // Called after use has flushed and closed the stream, so the file at that
                        // path is complete.
                        onTaken?.onSuccess(outputFile.absolutePath)

                        croppedBitmap.recycle()
                        true
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        onTaken?.onError(t)
                        true
                    }
                }

            })
        }
    }

    /**
     * Does nothing if a camera is already set; otherwise it stores camera and config, then starts
     * the thread, whose looper callback reports readiness.
     */
    override fun prepare(
        camera: CameraHost,
        config: ICameraWrapper.OutputDirs,
        onPrepared: ICameraWrapper.OpenCallback
    ) {
        if (isOpened()) {
            return
        }
        this.camera = camera
        this.config = config
        onPreparedListener = onPrepared

        start()
    }

    override fun setFrameCallback(listener: ICameraWrapper.FrameCallback?) {
        frameListener = listener
        val current = camera
        // When the camera is not previewing yet, the method retries every PREVIEW_DELAY
        // milliseconds on the caller's looper, with no limit. The caller must therefore be on a
        // thread that has a looper.
        if (current != null && current.isPreviewing()) {
            camera?.addPreviewCallback(frameCallback)
        } else {
            // Otherwise retry after a delay
            Handler(Looper.myLooper()!!).postDelayed({ setFrameCallback(listener) }, PREVIEW_DELAY)
        }
    }

    override fun setZoom(zoom: Float) {
        cameraHandler.post {
            if (!isCameraOpenInternal()) return@post
            camera?.setZoom(zoom)
        }
    }

    override fun setScanCallback(listener: ICameraWrapper.ScanCallback?) {
        scanResultListener = listener
    }

    /**
     * The encoder listener is detached before stopping so no more frames reach it. Without a
     * callback, the finished file is deleted. videoRecorder is cleared only in the stop callbacks,
     * so isRecording stays true until the encoder reports back. Both chains are released straight
     * after the stop request.
     */
    override fun stopRecord(callback: ICameraWrapper.VideoCallback?) {
        if (!isRecording()) {
            return
        }
        cameraHandler.post {
            if (videoRecorder == null) return@post
            camera?.removePreviewCallback(videoRecorder!!.yuvListener)
            videoRecorder?.stopRecording({ path ->
                callback?.onSuccess(path) ?: File(path).delete()
                videoRecorder = null
            }, {
                callback?.onError(it)
                videoRecorder = null
            })

            backPipeline.release()
            frontPipeline.release()
        }
    }

    /**
     * Reopens with the last stored position, resolution and flash. If no camera was ever opened,
     * cameraPosition is null and openResult is never called.
     */
    override fun resumeCamera(openResult: ((Boolean) -> Unit)?) {
        if (!isReady()) return
        cameraPosition?.let { cameraPosition ->
            openCameraInternal(cameraPosition, resolution, flashMode) {
                if (it && scanCodeMode) {
                    initScanner(getContext())
                }
                openResult?.invoke(it)
                ready = false
            }
        }
    }

    private fun initScanner(context: Context) {
        codeScanner = CodeScanner(context, camera!!, true, true)
        codeScanner?.start(scanListener)
    }

    /**
     * Each decoded result is forwarded to scanResultListener, and the callback always returns
     * true.
     */
    private val scanListener: CodeScanner.DecodeCallback = object : CodeScanner.DecodeCallback {
        override fun onResult(result: Result): Boolean {
            scanResultListener?.onScanResult(result)
            return true
        }
    }

    private fun setPendingTask(runnable: Runnable?) {
        pendingTask = runnable
    }

    /**
     * Stored position, resolution and flash change only on success, so a failed switch keeps the
     * previous side. The pending task runs once on success and is then cleared. On failure it
     * stays for the next successful open.
     */
    private fun openCameraInternal(
        cameraPosition: String,
        resolution: String,
        flashMode: String,
        openResult: ((Boolean) -> Unit)? = null
    ) {
        if (!isOpened()) {
            openResult?.invoke(false)
            return
        }
        // Unknown resolution names fall back to the "medium" value, 720.
        val resolutionSize = QUALITY_SIZES[resolution] ?: QUALITY_SIZES["medium"]!!
        cameraHandler.post {
            camera?.run {
                val idPair = getSupportedCameraIds()
                val callback: (Boolean) -> Unit = { success ->
                    if (success) {
                        this@CameraThread.cameraPosition = cameraPosition
                        this@CameraThread.resolution = resolution
                        this@CameraThread.flashMode = flashMode
                        autoFocus(stateListener)
                        pendingTask?.run()
                        pendingTask = null
                    }
                    openResult?.invoke(success)
                }
                // Positions other than front or back, or a side the device lacks, report failure
                // without opening.
                when (cameraPosition) {
                    "front" -> {
                        if (idPair.hasFrontCamera()) {
                            open(idPair.frontId, resolutionSize, flashMode, callback)
                        } else {
                            callback(false)
                        }
                    }
                    "back" -> {
                        if (idPair.hasBackCamera()) {
                            open(idPair.backId, resolutionSize, flashMode, callback)
                        } else {
                            callback(false)
                        }
                    }
                    else -> {
                        callback(false)
                    }
                }
            }
        }
    }

    private inner class FrameLoader : CameraHost.PreviewCallback {

        override fun onPreviewFrame(nv21Frame: ByteArray, previewSize: Size) {
            // The buffer uses 4 bytes per pixel and is reused: a 640x480 preview takes 1,228,800
            // bytes. It keeps the first frame's size until stopPreview clears it.
            val buffer = frameBuffer ?: ByteArray(previewSize.width * previewSize.height * 4).also { frameBuffer = it }
            YuvUtil.convertNv21ToRgba(nv21Frame, buffer, previewSize.width, previewSize.height)
            // The listener receives the original NV21 bytes together with the preview dimensions.
            frameListener?.onFrame(nv21Frame, previewSize.width, previewSize.height)
        }
    }

    private inner class PreviewStateListener : CameraHost.AutoFocusCallback {

        /**
         * Ignored once the camera is closed. A failure retries focus on the camera thread right
         * away, while a success schedules the delayed focusTask.
         */
        override fun onAutoFocus(success: Boolean) {
            if (!isCameraOpenInternal()) return
            if (success) {
                scheduleFocusResetInternal()
            } else {
                cancelFocusResetInternal()
                cameraHandler.post {
                    camera?.autoFocus(this)
                }
            }
        }
    }

    private object MessageCallback : Handler.Callback {

        /**
         * Consumes every message by returning true; work reaches this thread as posted runnables.
         */
        override fun handleMessage(message: Message): Boolean {
            val what = message.what
            return true
        }
    }

    companion object {
        private val TAG = CameraThread::class.java.simpleName
        private const val CHECK_TASK_DELAY_MILLIS = 3000L
        private const val PREVIEW_DELAY = 1000L
        /**
         * Maps resolution names to the size value passed to CameraHost.open.
         */
        private val QUALITY_SIZES =
            mapOf(
                "low" to 480,
                "medium" to 720,
                "high" to 1080
            )
    }
}
