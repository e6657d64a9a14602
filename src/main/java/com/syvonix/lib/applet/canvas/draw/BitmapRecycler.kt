/*
 * Recycles each bitmap passed to it, freeing its pixel memory.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Bitmap

object BitmapRecycler : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        bitmap.recycle()
    }
}
