package com.syvonix.lib.applet.utils

import java.io.File

object FileSizeUtil {

    /** The bytes a file holds, or all files under a folder. */
    fun sizeOf(file: File): Long = file.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
