/*
 * Adds a quadratic curve to the passed RoundedPath, running through the control point to the end
 * point held in QuadraticData; no drawing happens here.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.CanvasContext.QuadraticData
import com.syvonix.lib.applet.canvas.path.RoundedPath

internal object QuadToOp : (Canvas, StylePaint, RoundedPath, QuadraticData) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, path: RoundedPath, params: QuadraticData) {
        path.quadTo(params.cpx, params.cpy, params.x, params.y)
    }

}
