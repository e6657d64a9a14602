package com.syvonix.lib.applet.utils

import java.io.Closeable

object StreamUtil {

    /** Closes each one given, ignoring what fails. */
    @JvmStatic
    fun closeAll(vararg closeables: Closeable?) {
        closeables.forEach {
            try {
                it?.close()
            } catch (e: Exception) {
            }
        }
    }
}
