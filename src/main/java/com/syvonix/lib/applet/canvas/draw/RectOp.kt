/*
 * Path operation that adds the rectangle's bounds to the path through addRectCycled. The canvas
 * and paint are not used.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.path.RoundedPath

internal object RectOp : (Canvas, StylePaint, RoundedPath, CanvasContext.RectData) -> Unit {
    override fun invoke(
        canvas: Canvas,
        paint: StylePaint,
        path: RoundedPath,
        params: CanvasContext.RectData
    ) {
        path.addRectCycled(params.bounds)
    }
}
