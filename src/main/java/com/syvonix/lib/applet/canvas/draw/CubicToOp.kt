/*
 * Extends the passed RoundedPath with a cubic Bézier curve. The two control points and the end
 * point come from BezierData, in the order cubicTo expects, and nothing is drawn here.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.CanvasContext.BezierData
import com.syvonix.lib.applet.canvas.path.RoundedPath

internal object CubicToOp : (Canvas, StylePaint, RoundedPath, BezierData) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, path: RoundedPath, params: BezierData) {
        path.cubicTo(
            params.cp1x,
            params.cp1y,
            params.cp2x,
            params.cp2y,
            params.x,
            params.y
        )
    }

}
