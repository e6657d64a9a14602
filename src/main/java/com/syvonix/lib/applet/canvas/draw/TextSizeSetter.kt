/*
 * Sets the paint's text size as given, with no positivity check, unlike PositiveFontSizeSetter.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object TextSizeSetter : (Canvas, StylePaint, Float) -> Unit {
    override fun invoke(canvas: Canvas, paint: StylePaint, size: Float) {
        paint.textSize = size
    }
}
