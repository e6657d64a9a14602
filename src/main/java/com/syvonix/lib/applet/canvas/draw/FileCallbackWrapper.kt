/*
 * Forwards each file unchanged to the wrapped callback function.
 */
package com.syvonix.lib.applet.canvas.draw

import java.io.File

internal class FileCallbackWrapper(private val callback: (File) -> Unit) : (File) -> Unit {
    override fun invoke(file: File) {
        callback(file)
    }
}
