package com.syvonix.lib.applet.display

import java.io.File

/** Makes the directory, with its parents, where it does not exist yet. */
fun ensureDirectory(directory: File) {
    if (!directory.isDirectory) {
        directory.mkdirs()
    }
}
