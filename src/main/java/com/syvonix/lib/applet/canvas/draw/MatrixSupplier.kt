/*
 * Returns a fresh identity Matrix on every call, never a shared instance.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Matrix

internal object MatrixSupplier : () -> Matrix {

    override fun invoke(): Matrix {
        return Matrix()
    }
}
