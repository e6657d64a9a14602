/*
 * Background task that crops a region of a canvas bitmap, scales the crop to the target size and
 * writes it as PNG or JPEG to a new "tmp_" file named with a timestamp in the given directory. It
 * returns that file. The task also recycles the source bitmap, so callers must not use canvasBmp
 * after running it.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.Bitmap
import com.syvonix.lib.applet.display.ensureDirectory
import com.syvonix.lib.applet.utils.AsyncContext
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

internal class SaveBitmapTask(
    private val canvasBmp: Bitmap,
    private val x: Int,
    private val y: Int,
    private val width: Int,
    private val height: Int,
    private val targetWidth: Int,
    private val targetHeight: Int,
    private val directory: File,
    private val extension: String,
    private val isPng: IsPngCheck,
    private val quality: Int
) : (AsyncContext) -> File {

    override fun invoke(context: AsyncContext): File {
        // The crop is clamped to the bitmap's edge. For example, x 50 with width 200 on a
        // 220-pixel-wide bitmap gives 170.
        val bmpWidth = min(width, canvasBmp.width - x)
        val bmpHeight = min(height, canvasBmp.height - y)
        val cropBitmap = Bitmap.createBitmap(canvasBmp, x, y, bmpWidth, bmpHeight, null, true)
        val bitmap = Bitmap.createScaledBitmap(cropBitmap, targetWidth, targetHeight, true)

        ensureDirectory(directory)
        val file = File(directory, StringBuilder("tmp_").append(System.currentTimeMillis())
            .append('.').append(extension).toString())
        // PNG is lossless and ignores quality, while JPEG uses quality on a 0–100 scale.
        val format = if (isPng()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        FileOutputStream(file).apply {
            bitmap.compress(format, quality, this)
            flush()
            close()
        }
        canvasBmp.recycle()
        cropBitmap.recycle()
        bitmap.recycle()
        return file
    }
}
