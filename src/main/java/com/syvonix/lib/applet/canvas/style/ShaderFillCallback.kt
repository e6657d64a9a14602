/*
 * Adapts a StylePaint into a function that installs each Shader it receives as the paint's fill
 * shader.
 */
package com.syvonix.lib.applet.canvas.style

import android.graphics.Shader
import com.syvonix.lib.applet.canvas.draw.StylePaint

internal class ShaderFillCallback(private val paint: StylePaint) : (Shader) -> Unit {

    override fun invoke(shader: Shader) {
        paint.setFillShader(shader)
    }
}
