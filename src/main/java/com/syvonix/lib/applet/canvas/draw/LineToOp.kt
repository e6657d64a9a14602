/*
 * Path operation that adds a straight line from the path's current point to the given point. The
 * canvas and paint are ignored.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.path.RoundedPath

internal object LineToOp : (Canvas, StylePaint, RoundedPath, CanvasContext.PointData) -> Unit {
    override fun invoke(
        canvas: Canvas,
        paint: StylePaint,
        path: RoundedPath,
        params: CanvasContext.PointData
    ) {
        path.lineTo(params.x, params.y)
    }
}
