/*
 * Describes a drawing surface: its pixel size, optional bitmap, id, drawing context, Android
 * context and teardown.
 */
package com.syvonix.lib.applet.canvas

import android.content.Context
import android.graphics.Bitmap

interface CanvasHost {

    fun getWidth(): Int

    fun getHeight(): Int

    fun getBitmap(): Bitmap?

    fun getCanvasId(): String

    val canvasContext: CanvasContext

    fun getContext(): Context

    fun destroy()

}
