/*
 * Starts a new contour of the passed RoundedPath at the point in PointData; the canvas and paint
 * are left alone.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.CanvasContext.PointData
import com.syvonix.lib.applet.canvas.path.RoundedPath

internal object MoveToOp : (Canvas, StylePaint, RoundedPath, PointData) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, path: RoundedPath, params: PointData) {
        path.moveTo(params.x, params.y)
    }

}
