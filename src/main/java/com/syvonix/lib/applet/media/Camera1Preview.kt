/*
 * Shows a live camera preview inside a TextureView using the old android.hardware.Camera API, and
 * acts as a CameraHost. An open request waits until the surface texture exists. It then opens the
 * camera, picks preview, thumbnail and picture sizes from the surface size and a minimum width,
 * sets focus and flash, and starts the preview on the texture. A matrix posted to the view crops
 * the preview so it fills the surface without distortion. Frame listeners share one adapter, which
 * is registered with the camera only while at least one listener exists. Closing the view, or
 * losing the surface, stops the preview and releases the camera.
 */
package com.syvonix.lib.applet.media

import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.view.Surface
import android.view.TextureView
import java.util.LinkedList
import kotlin.math.max
import kotlin.math.min

class Camera1Preview(context: Context) : TextureView(context), CameraHost {

    /**
     * Holds at most one deferred open. A later open made before the surface exists replaces it,
     * and the surface handler runs it and then clears it.
     */
    private var pendingRunnable: Runnable? = null
    private var camera: Camera? = null
    private var cameraIds: CameraHost.CameraIds? = null
    private var orientationDegrees = 0
    private var capturing = false
    /**
     * Stays -1 until the first successful open, and keeps the last opened id after close.
     */
    private var cameraId: Int = -1
    private var previewing = false
    /**
     * Written by the surface listener when the surface becomes available and on each resize; open
     * reads it to derive the sizes and the transform.
     */
    private val surfaceSize: CameraHost.Size = CameraHost.Size(0, 0)
    private val fixedSurfaceSize: CameraHost.Size = CameraHost.Size(0, 0)
    /**
     * One instance is reused by getPreviewSize, so callers holding it see later values.
     */
    private val previewSize: CameraHost.Size = CameraHost.Size(0, 0)
    private val callbacks: LinkedList<CameraHost.PreviewCallback> = LinkedList<CameraHost.PreviewCallback>()
    private val previewCallbackAdapter = PreviewCallbackAdapter(this)
    private val errorCallback: Camera.ErrorCallback = Camera.ErrorCallback { _, _ ->
    }

    init {
        // The surface texture is tracked internally; outside listeners are rejected in setSurfaceTextureListener
        super.setSurfaceTextureListener(SurfaceTextureHandler(this))
    }

    override fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?) {
        throw UnsupportedOperationException("Do not call this for Camera1")
    }

    private fun getActivityOrientation(): Int {
        // The view must be created with an Activity context, because the cast needs it to reach
        // the display rotation.
        val display = (context as Activity).windowManager.defaultDisplay
        return display.rotation
    }

    private fun getBestFocusMode(): String {
        // Picks the first FOCUS_MODES entry the camera supports, in list order, and falls back to
        // the first mode the camera reports.
        val supportedModes = camera!!.parameters.supportedFocusModes
        var mode = supportedModes[0]
        for ((key, _) in FOCUS_MODES) {
            if (supportedModes.contains(key)) {
                mode = key
                break
            }
        }
        return mode
    }

    override fun open(cameraId: Int, minWidth: Int, flashMode: String, openCallback: (Boolean) -> Unit) {
        // With no surface yet, the whole call is stored and replayed by SurfaceTextureHandler once
        // the texture is available.
        if (surfaceTexture == null) {
            pendingRunnable = Runnable {
                open(cameraId, minWidth, flashMode, openCallback)
            }
            return
        }
        // Reopening with the same id returns without calling openCallback. A different id closes
        // the current camera and opens the new one recursively.
        if (isOpen()) {
            if (this.cameraId != cameraId) {
                close()
                open(cameraId, minWidth, flashMode, openCallback)
            }
            return
        }
        // Computed before the camera opens, from the camera info and the current display rotation.
        orientationDegrees = getCameraOrientation(cameraId)

        try {
            camera = Camera.open(cameraId)
        } catch (t: Throwable) {
            t.printStackTrace()
            openCallback(false)
            camera?.release()
            camera = null
            return
        }
        camera?.setDisplayOrientation(orientationDegrees)
        // Keeps the surface's aspect ratio at the given width: minWidth 720 on a 1080x1920 surface
        // gives 720x1280.
        fixedSurfaceSize.setSize(minWidth, (minWidth.toFloat() / surfaceSize.width * surfaceSize.height).toInt())
        // Every parameter change below is written back to the camera in a single set after the
        // block ends.
        camera?.updateParameters {
            val previewSize = chooseBestSize(
                surfaceSize.width,
                surfaceSize.height,
                orientationDegrees,
                minWidth,
                supportedPreviewSizes,
                null
            )
            setPreviewSize(previewSize.width, previewSize.height)
            val thumbnailSize = chooseBestSize(
                surfaceSize.width,
                surfaceSize.height,
                orientationDegrees,
                minWidth,
                supportedJpegThumbnailSizes,
                null
            )
            setJpegThumbnailSize(thumbnailSize.width, thumbnailSize.height)
            // Passing the chosen preview size as the ratio source makes the picture prefer the
            // preview's aspect ratio.
            val pictureSize = chooseBestSize(
                surfaceSize.width,
                surfaceSize.height,
                orientationDegrees,
                minWidth,
                supportedPictureSizes,
                previewSize
            )
            setPictureSize(pictureSize.width, pictureSize.height)
            if (supportedPreviewFormats.contains(ImageFormat.NV21)) {
                previewFormat = ImageFormat.NV21
            }
            focusMode = getBestFocusMode()
            if (supportedFlashModes?.contains(flashMode) == true) {
                setFlashMode(flashMode)
            }
            // The posted transform uses the local preview size chosen above, not the field, and
            // runs later on the view's message queue.
            post {
                val matrix = computeTransform(
                    previewSize,
                    orientationDegrees,
                    surfaceSize.width,
                    surfaceSize.height
                )
                setTransform(matrix)
            }
        }
        // The texture is attached before startPreview, and cameraId is recorded only after the
        // preview has been started.
        camera?.setPreviewTexture(surfaceTexture)
        camera?.setErrorCallback(errorCallback)
        startPreview()
        this.cameraId = cameraId
        // Hooks up listeners that were added while the camera was closed, since addPreviewCallback
        // had no camera to register with then.
        if (callbacks.isNotEmpty()) {
            camera?.setPreviewCallback(previewCallbackAdapter)
        }
        openCallback(true)
    }

    private fun chooseBestSize(
        surfaceWidth: Int,
        surfaceHeight: Int,
        orientationDegrees: Int,
        minWidth: Int,
        supportedSizes: List<Camera.Size>,
        ratioSource: Camera.Size?
    ): Camera.Size {
        class IndexedSize(val index: Int, width: Int, height: Int) : CameraHost.Size(width, height)

        // Keeps the surface aspect at minWidth: minWidth 720 on a 1080x1920 surface gives
        // minHeight 1280.
        val minHeight = (minWidth * 1.0f / surfaceWidth * surfaceHeight).toInt()
        // Prefer a size with the same aspect ratio as ratioSource
        if (ratioSource != null) {
            /**
             * An exact match wins. Otherwise it takes the first size whose width and height scale
             * factors are equal and whose short side reaches max(minWidth, minHeight), e.g.
             * 3840x2160 against 1920x1080 (both factors 2).
             */
            val size = if (supportedSizes.contains(ratioSource)) {
                ratioSource
            } else {
                supportedSizes.filter {
                    val sx = it.width.toFloat() / ratioSource.width
                    val sy = it.height.toFloat() / ratioSource.height
                    sx == sy && min(it.width, it.height) >= max(minWidth, minHeight)
                }.firstOrNull()
            }
            if (size != null) {
                return size
            }
        }

        // At 90 or 270 degrees, width and height are swapped so they compare with the surface's
        // upright dimensions, while the index remembers which supported size to return.
        val rotatedSizes = if (orientationDegrees == 0 || orientationDegrees == 180) {
            supportedSizes.mapIndexed { index, it -> IndexedSize(index, it.width, it.height) }
        } else {
            supportedSizes.mapIndexed { index, it -> IndexedSize(index, it.height, it.width) }
        }
        // Drops sizes whose short side is below minWidth and sorts the rest ascending by
        // (shortSide - minWidth + 1) * longSide. With minWidth 720, 1080x1920 scores 361 * 1920 =
        // 693120 and 720x1280 scores 1 * 1280 = 1280.
        val suitableSizes = rotatedSizes.filter { min(it.width, it.height) >= minWidth }
            .sortedWith { lhs, rhs ->
                ((min(lhs.width, lhs.height) - minWidth + 1) * max(lhs.width, lhs.height))
                    .compareTo((min(rhs.width, rhs.height) - minWidth + 1) * max(rhs.width, rhs.height))
            }
        // Take the largest size that still covers the requested area
        val transformedSize = suitableSizes.filter {
            it.width >= minWidth && it.height >= minHeight
        }.lastOrNull() ?: suitableSizes.lastOrNull() ?: rotatedSizes.last()
        return supportedSizes[transformedSize.index]
    }

    private fun getCameraOrientation(cameraId: Int): Int {
        val info = CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val rotation = getActivityOrientation()
        // Maps the display rotation constant to degrees; any other value leaves 0.
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        var result: Int
        // Front cameras mirror, so the sum is inverted. A front sensor at 270 with rotation 0
        // yields (360 - 270) % 360 = 90, while a back sensor at 90 with rotation 90 yields (90 -
        // 90 + 360) % 360 = 0.
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360
        }
        return result
    }

    private fun computeTransform(
        previewSize: Camera.Size,
        orientationDegrees: Int,
        surfaceWidth: Int,
        surfaceHeight: Int
    ): Matrix {
        // At 90 or 270 degrees the preview buffer appears rotated, so its sides are swapped to
        // match the view.
        val realSize =
            if (orientationDegrees == 0 || orientationDegrees == 180) {
                CameraHost.Size(previewSize.width, previewSize.height)
            } else {
                CameraHost.Size(previewSize.height, previewSize.width)
            }
        val viewRect = RectF(
            0f, 0f, surfaceWidth.toFloat(),
            surfaceHeight.toFloat()
        )
        // Taking the larger ratio makes the preview cover the whole view at the preview's own
        // aspect ratio, with the excess split equally on both sides.
        val scale = maxOf(
            surfaceWidth.toFloat() / realSize.width,
            surfaceHeight.toFloat() / realSize.height
        )
        val scaledWidth = scale * realSize.width
        val scaledHeight = scale * realSize.height
        // Example: a 1000x1000 view and an upright 720x1280 preview give a scale of about 1.389.
        // The scaled height is about 1778, so the rect runs from about -389 to 1389 vertically,
        // cropping the top and bottom equally.
        val surfaceRect = RectF(
            -(scaledWidth - surfaceWidth) / 2, -(scaledHeight - surfaceHeight) / 2,
            (scaledWidth + surfaceWidth) / 2, (scaledHeight + surfaceHeight) / 2
        )
        val matrix = Matrix()
        matrix.setRectToRect(viewRect, surfaceRect, Matrix.ScaleToFit.FILL)
        return matrix
    }

    override fun isOpen(): Boolean = camera != null

    override fun close() {
        if (!isOpen()) return
        // Detaches the callbacks first, then stops the preview and releases the camera. Resetting
        // capturing lets takePicture work again after a reopen.
        camera?.let {
            it.setErrorCallback(null)
            it.setPreviewCallback(null)
            stopPreview()
            it.release()
        }
        camera = null
        capturing = false
    }

    /**
     * While capturing is set, further calls return early. The preview is restarted and the flag
     * cleared only when the filter accepts the JPEG data; if the filter returns false, capturing
     * stays set until close.
     */
    override fun takePicture(callback: CameraHost.FrameFilter) {
        if (!isOpen()) return
        if (capturing) return
        capturing = true
        camera?.takePicture(null, null, Camera.PictureCallback { data, _ ->
            if (callback.accept(data, orientationDegrees)) {
                camera?.startPreview()
                previewing = true
                capturing = false
            }
        })
    }

    /**
     * Reads the live parameters when open and reports 0x0 when closed, refilling the shared
     * previewSize instance either way.
     */
    override fun getPreviewSize(): CameraHost.Size {
        if (!isOpen()) {
            previewSize.setSize(0, 0)
        } else {
            val parameters: Camera.Parameters = camera!!.parameters
            val cameraSize: Camera.Size = parameters.previewSize
            previewSize.setSize(cameraSize.width, cameraSize.height)
        }
        return previewSize
    }

    override fun getFixedSurfaceSize(): CameraHost.Size = fixedSurfaceSize

    fun getSurfaceSize(): CameraHost.Size = surfaceSize

    override fun getOrientationDegrees(): Int = orientationDegrees

    private fun startPreview() {
        // The previewing flag turns repeated calls into no-ops. If the camera throws, the error is
        // printed and the flag keeps its old value.
        val camera = this.camera ?: return
        if (previewing) return
        try {
            camera.startPreview()
            previewing = true
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun stopPreview() {
        val camera = this.camera ?: return
        if (!previewing) return
        try {
            camera.stopPreview()
            previewing = false
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun isPreviewing(): Boolean = previewing

    override fun addPreviewCallback(callback: CameraHost.PreviewCallback) {
        // Ignores duplicates. The adapter is registered only when the first listener arrives, and
        // registration does nothing while no camera is open.
        if (callbacks.contains(callback)) return
        if (callbacks.isEmpty()) {
            camera?.setPreviewCallback(previewCallbackAdapter)
        }
        callbacks.add(callback)
    }

    override fun removePreviewCallback(callback: CameraHost.PreviewCallback) {
        if (!callbacks.contains(callback)) return
        callbacks.remove(callback)
        // Removes the camera's frame callback once the last listener is gone.
        if (callbacks.isEmpty()) {
            camera?.setPreviewCallback(null)
        }
    }

    /**
     * Returns an empty string when no camera is open.
     */
    fun getFlashMode(): String = camera?.parameters?.flashMode ?: ""

    override fun setFlashMode(flashMode: String) {
        if (!isOpen()) return
        camera?.updateParameters {
            // Only a different mode restarts the preview. An unsupported mode leaves the flash
            // unchanged, though the preview is still stopped and started, and the new mode is
            // written to the camera only after this block returns.
            if (flashMode != this.flashMode) {
                stopPreview()
                if (supportedFlashModes?.contains(flashMode) == true) {
                    this.flashMode = flashMode
                }
                startPreview()
            }
        }
    }

    override fun getSupportedCameraIds(): CameraHost.CameraIds {
        val cameraInfo = CameraInfo()
        // If several cameras face the same way, the highest index wins, and -1 marks a direction
        // with no camera.
        val numberOfCameras = Camera.getNumberOfCameras()
        var backCameraId = -1
        var frontCameraId = -1

        for (i in 0 until numberOfCameras) {
            Camera.getCameraInfo(i, cameraInfo)
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = i
            } else if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = i
            }
        }

        // The ids from the first call are kept and returned on every later call.
        return cameraIds ?: CameraHost.CameraIds(frontCameraId, backCameraId).also { cameraIds = it }
    }

    override fun setOneShotFrameCallback(callback: CameraHost.PreviewCallback) {
        // Starts an autofocus with a no-op callback, then delivers the next preview frame once
        // with the current preview size; null frames are dropped.
        autoFocus(object : CameraHost.AutoFocusCallback {
            override fun onAutoFocus(success: Boolean) {
            }
        })
        camera?.setOneShotPreviewCallback(object : Camera.PreviewCallback {
            override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
                data?.let {
                    callback.onPreviewFrame(data, getPreviewSize())
                }
            }
        })
    }

    override fun autoFocus(callback: CameraHost.AutoFocusCallback?) {
        if (!isOpen()) return
        try {
            // Only trigger autofocus when the current focus mode supports it
            val autoFocusSupported = FOCUS_MODES.firstOrNull { it.first == camera!!.parameters.focusMode }?.second ?: false
            // Only FOCUS_MODE_AUTO is flagged true, so the continuous, infinity and fixed modes
            // skip the call. Exceptions are printed and swallowed.
            if (autoFocusSupported) {
                camera?.autoFocus { success, _ -> callback?.onAutoFocus(success) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getMaxZoom(): Int {
        // Returns 0 when closed and 1 when the parameters or zoom ratios are unavailable. Integer
        // division drops the fraction, so 350 gives 3.
        if (!isOpen()) return 0
        val parameters = camera?.parameters ?: return 1
        // Zoom ratios are in hundredths: 400 is 4x.
        val maxRatio = parameters.zoomRatios?.maxOrNull() ?: return 1
        return maxRatio / 100
    }

    /**
     * Zoom is clamped to [1, getMaxZoom()] and mapped to an index: with getMaxZoom 4 and zoom 2.5,
     * progress is 0.5, and with a parameter maxZoom of 30 the index is 15.
     */
    override fun setZoom(zoom: Float): Float {
        if (!isOpen()) return 1F
        val maxZoom: Int = getMaxZoom()
        val zoomLength: Float = min(max(zoom, 1F), maxZoom.toFloat())
        val progress: Float = (zoomLength - 1) / (maxZoom - 1).toFloat()
        camera?.updateParameters {
            if (isZoomSupported) {
                this.zoom = (progress * this.maxZoom).toInt()
            }
        }
        // Returns the clamped zoom even when the camera reports no zoom support.
        return zoomLength
    }

    /** Hands each preview frame to the added callbacks. */
    private class PreviewCallbackAdapter(private val preview: Camera1Preview) : Camera.PreviewCallback {
        /**
         * Copies the listener list before dispatch, so a listener may add or remove itself during
         * a frame. Each frame reads the preview size afresh from the parameters.
         */
        override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
            data ?: return
            val size = preview.getPreviewSize()
            preview.callbacks.toList().forEach { it.onPreviewFrame(data, size) }
        }
    }

    /** Keeps the surface's size and runs the open that waited for the surface. */
    private class SurfaceTextureHandler(private val preview: Camera1Preview) : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            preview.surfaceSize.setSize(width, height)
            // Clears the pending open before running it, so it executes only once.
            preview.pendingRunnable?.also { preview.pendingRunnable = null }?.run()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            preview.surfaceSize.setSize(width, height)
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            // Losing the surface closes the camera, and returning true lets TextureView release
            // the texture.
            preview.close()
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }

    companion object {
        private val TAG: String = Camera1Preview::class.java.simpleName

        /**
         * List order sets the focus preference used by getBestFocusMode, and the flag marks the
         * mode in which autoFocus calls are made.
         */
        private val FOCUS_MODES: List<Pair<String, Boolean>> = listOf(
            Pair(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, false),
            Pair(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, false),
            Pair(Camera.Parameters.FOCUS_MODE_AUTO, true),
            Pair(Camera.Parameters.FOCUS_MODE_INFINITY, false),
            Pair(Camera.Parameters.FOCUS_MODE_FIXED, false),
        )
    }
}

private fun Camera.updateParameters(block: Camera.Parameters.() -> Unit) {
    // getParameters returns a copy, so edits made in the block take effect only when assigned back
    // here.
    parameters = parameters.apply(block)
}
