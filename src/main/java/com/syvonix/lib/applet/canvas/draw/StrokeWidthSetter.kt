/*
 * Copies the given width onto the style paint's strokeWidth property, which controls line
 * thickness.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object StrokeWidthSetter : (Canvas, StylePaint, Float) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, strokeWidth: Float) {
        paint.strokeWidth = strokeWidth
    }
}
