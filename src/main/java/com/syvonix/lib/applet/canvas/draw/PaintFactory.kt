/*
 * Returns a new StylePaint, built with no arguments, on each call.
 */
package com.syvonix.lib.applet.canvas.draw

internal object PaintFactory : () -> StylePaint {
    override fun invoke(): StylePaint = StylePaint()
}
