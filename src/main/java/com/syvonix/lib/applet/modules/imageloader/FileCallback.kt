package com.syvonix.lib.applet.modules.imageloader

import java.io.File

/** Hears how an image load ended, with the image's file; called off the main thread. */
interface FileCallback {
    fun onLoadSuccess(file: File)
    fun onLoadFailure()
}
