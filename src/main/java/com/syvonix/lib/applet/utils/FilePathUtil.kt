/*
 * Tells whether a path is absolute, by java.io.File's rules.
 */
package com.syvonix.lib.applet.utils

import java.io.File

object FilePathUtil {

    fun isAbsolutePath(path: String): Boolean = File(path).isAbsolute
}
