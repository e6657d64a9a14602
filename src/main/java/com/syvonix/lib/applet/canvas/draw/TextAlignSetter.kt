/*
 * Sets the paint's text alignment from an alignment name string.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.Paint

internal object TextAlignSetter : (Canvas, StylePaint, String) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, align: String) {
        // Names not listed by CanvasAttributes.getTextAligns() leave the alignment as it was.
        if (align in CanvasAttributes.getTextAligns()) {
            paint.textAlign = Paint.Align.valueOf(align
                    .let {
                        // Paint.Align has no start or end constant, so these become left and right
                        // before upper-casing; e.g. "end" yields RIGHT.
                        when (align) {
                            "start" -> "left"
                            "end" -> "right"
                            else -> align
                        }
                    }.uppercase())
        }
    }
}
