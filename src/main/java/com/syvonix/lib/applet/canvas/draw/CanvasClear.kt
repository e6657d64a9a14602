/*
 * Adds a Canvas extension that wipes every pixel to fully transparent.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Canvas
import android.graphics.PorterDuff

/**
 * 清除画布
 */
fun Canvas.clear() {
    drawColor(0, PorterDuff.Mode.CLEAR)
}
