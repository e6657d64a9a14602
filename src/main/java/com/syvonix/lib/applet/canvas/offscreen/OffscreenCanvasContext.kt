/*
 * Adapts CanvasContext to the off-screen canvas and turns down file export, which it does not
 * support.
 */
package com.syvonix.lib.applet.canvas.offscreen

import com.syvonix.lib.applet.canvas.draw.CanvasContext
import java.io.File

internal class OffscreenCanvasContext(
    offscreenCanvas: OffScreenCanvas
) : CanvasContext(offscreenCanvas) {

    /**
     * Ignores every argument and never calls onSuccess; it calls onFail synchronously with
     * UnsupportedOperationException.
     */
    override fun exportToFile(
        tempDir: File,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        destWidth: Int,
        destHeight: Int,
        fileType: String,
        quality: Float,
        onSuccess: (File) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        onFail(UnsupportedOperationException("Offscreen canvas do not support this function."))
    }

}
