/*
 * Copies the given miter limit onto the style paint's strokeMiter property.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object MiterLimitSetter : (Canvas, StylePaint, Float) -> Unit {
    override fun invoke(canvas: Canvas, paint: StylePaint, miter: Float) {
        paint.strokeMiter = miter
    }
}
