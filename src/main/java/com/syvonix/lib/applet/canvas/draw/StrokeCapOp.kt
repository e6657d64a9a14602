/*
 * Sets the paint's stroke cap only for names listed in CanvasContext.lineCaps; any other name
 * leaves the current cap unchanged.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.Paint

internal object StrokeCapOp : (Canvas, StylePaint, String) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, params: String) {
        if (params in CanvasContext.lineCaps) {
            paint.setStrokeCap(Paint.Cap.valueOf(params.uppercase()))
        }
    }

}
