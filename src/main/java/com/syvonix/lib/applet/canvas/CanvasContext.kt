package com.syvonix.lib.applet.canvas

import java.io.File

/**
 * A canvas's drawing context as the canvas API sees it: the host it draws on, and the export of
 * its pixels to an image file.
 */
interface CanvasContext {

    fun getCanvasView(): CanvasHost

    fun exportToFile(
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
    )
}
