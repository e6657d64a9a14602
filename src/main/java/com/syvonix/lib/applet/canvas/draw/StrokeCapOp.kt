package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.Paint
import d.b.a.a.a_2

internal object StrokeCapOp : (Canvas, StylePaint, String) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, params: String) {
        // Paint.Cap.valueOf throws for a name that is not a constant; upper-casing maps "round" to
        // ROUND.
        if (a_2.i(CanvasContext.lineCaps, params)) {
            paint.setStrokeCap(Paint.Cap.valueOf(params.toUpperCase()))
        }
    }

}
