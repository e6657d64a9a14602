/*
 * Supplies a new Matrix on each call, and each one starts as the identity.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Matrix

internal object IdentityMatrixSupplier : () -> Matrix {

    override fun invoke(): Matrix {
        return Matrix()
    }
}
