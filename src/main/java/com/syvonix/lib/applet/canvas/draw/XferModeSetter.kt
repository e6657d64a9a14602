/*
 * Installs a PorterDuff transfer mode on the style paint, changing how later drawing blends with
 * existing pixels.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.PorterDuffXfermode

internal object XferModeSetter : (Canvas, StylePaint, PorterDuffXfermode) -> Unit {

    override fun invoke(canvas: Canvas, paint: StylePaint, mode: PorterDuffXfermode) {
        paint.xfermode = mode
    }
}
