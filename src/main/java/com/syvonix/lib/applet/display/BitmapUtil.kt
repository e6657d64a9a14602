package com.syvonix.lib.applet.display

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object BitmapUtil {

    /** The file's image, or null where it holds none. */
    fun decodeFile(file: File, options: BitmapFactory.Options?): Bitmap? = BitmapFactory.decodeFile(file.absolutePath, options)
}
