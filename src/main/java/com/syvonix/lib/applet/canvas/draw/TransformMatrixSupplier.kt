/*
 * Hands out a new identity Matrix each time it is invoked.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Matrix

internal object TransformMatrixSupplier : () -> Matrix

    {

    override fun invoke(): Matrix {
        return Matrix()
    }
}
