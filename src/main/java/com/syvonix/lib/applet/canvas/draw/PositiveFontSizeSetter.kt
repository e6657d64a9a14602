/*
 * Sets the paint's text size only for values above zero.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object PositiveFontSizeSetter : (Canvas, StylePaint, Float) -> Unit {
    override fun invoke(canvas: Canvas, paint: StylePaint, size: Float) {
        // A zero or negative size, such as -1, leaves the current size unchanged.
        if (size > 0f) {
            paint.textSize = size
        }
    }
}
