/*
 * Declares what a camera host offers its users. It opens a camera by id with a minimum width and
 * flash mode, then passes preview frames to registered or one-shot callbacks. It also handles
 * focusing, zooming and capturing through a frame filter. Size and CameraIds are the value types
 * it returns.
 */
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

    fun addPreviewCallback(callback: PreviewCallback)

    fun removePreviewCallback(callback: PreviewCallback)

    fun setOneShotFrameCallback(callback: PreviewCallback)

    fun autoFocus(callback: AutoFocusCallback?)

    fun takePicture(callback: FrameFilter)

    fun isOpen(): Boolean

    fun getOrientationDegrees(): Int

    fun getSupportedCameraIds(): CameraIds

    fun open(cameraId: Int, minWidth: Int, flashMode: String, openCallback: (Boolean) -> Unit)

    fun setFlashMode(flashMode: String)

    fun setZoom(zoom: Float): Float

    fun isPreviewing(): Boolean

    /**
     * 关闭预览
     */
    fun close()

    fun getPreviewSize(): Size

    fun getFixedSurfaceSize(): Size

    /**
     * Size can be changed only through setSize, which replaces width and height together, because
     * the property setters are private.
     */
    open class Size(width: Int, height: Int) {
        var width = width
            private set
        var height = height
            private set

        override fun toString(): String {
            return "Size(width=$width, height=$height)"
        }

        fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
        }
    }

    class CameraIds(
            val frontId: Int,
            val backId: Int
    ) {

        /**
         * An id below zero marks a missing camera, so CameraIds(-1, 0) reports only a back camera.
         */
        fun hasFrontCamera() = frontId >= 0

        fun hasBackCamera() = backId >= 0
    }
}
