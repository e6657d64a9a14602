/*
 * Hands a font style string to the style paint through its setFontStyle method.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas

internal object FontStyleSetter : (Canvas, StylePaint, String) -> Unit {
    override fun invoke(canvas: Canvas, paint: StylePaint, size: String) {
        paint.setFontStyle(size)
    }
}
