package com.syvonix.lib.applet.media

interface CameraHost {

    interface PreviewCallback {
        fun onPreviewFrame(data: ByteArray, size: Size)
    }

    interface AutoFocusCallback {
        fun onAutoFocus(success: Boolean)
    }

    interface FrameFilter {
        fun accept(data: ByteArray, cameraId: Int): Boolean
    }

    /**
     * Passing null is accepted by this signature.
     */
    fun setPreviewCallback(callback: PreviewCallback?)

    fun removePreviewCallback(callback: PreviewCallback)

    fun setOneShotFrameCallback(callback: PreviewCallback)

    fun setAutoFocusCallback(callback: AutoFocusCallback?)

    fun attachCamera(filter: FrameFilter)

    fun isFrontFacing(): Boolean

    fun getOrientationDegrees(): Int

    fun getSupportedCameraIds(): CameraIds

    fun focusAt(x: Int, y: Int, focusMode: String, callback: ((Boolean) -> Unit)?)

    fun setFlashMode(flashMode: String)

    fun getZoomRatio(zoom: Float): Float

    fun isPreviewing(): Boolean

    /**
     * 关闭预览
     */
    fun close()

    fun getPreviewSize(): Size?

    fun getFixedSurfaceSize(): Size

    /**
     * Size is mutable through setSize, so a shared instance can change after it is handed out.
     */
    open class Size(private var width: Int, private var height: Int) {
        fun getHeight(): Int {
            return height
        }

        fun getWidth(): Int {
            return width
        }

        override fun toString(): String {
            return "Size(width=$width, height=$height)"
        }

        fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
        }
    }

    /**
     * A negative id means that camera facing is not available.
     */
    class CameraIds(
            private val frontId: Int,
            private val backId: Int
    ) {
        fun getFrontId() = frontId
        fun getBackId() = backId

        /**
         * An id of 0 is still a valid camera; only negative ids count as absent.
         */
        fun hasFrontCamera() = frontId >= 0

        fun hasBackCamera() = backId >= 0
    }
}
