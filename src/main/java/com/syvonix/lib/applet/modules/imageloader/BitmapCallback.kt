package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap

/** Hears how an image load ended, with the decoded image; called off the main thread. */
interface BitmapCallback {
    fun onLoadSuccess(b: Bitmap)
    fun onLoadFailure()
}
