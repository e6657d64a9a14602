/*
 * Resets a canvas style by calling its reset method whenever invoked.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.style.CanvasStyle

internal object ClearStyleAction : (CanvasStyle) -> Unit {
    override fun invoke(style: CanvasStyle) {
        style.reset()
    }
}
