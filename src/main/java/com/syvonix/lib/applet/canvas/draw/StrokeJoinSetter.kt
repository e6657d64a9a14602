/*
 * Sets the paint's stroke join from a join name string.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.Paint

internal object StrokeJoinSetter : (Canvas, StylePaint, String) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, align: String) {
        // Names not listed by CanvasAttributes.getLineJoins() keep the current join; accepted
        // names are upper-cased to match Paint.Join constants.
        if (align in CanvasAttributes.getLineJoins()) {
            paint.strokeJoin = Paint.Join.valueOf(align.uppercase())
        }
    }
}
