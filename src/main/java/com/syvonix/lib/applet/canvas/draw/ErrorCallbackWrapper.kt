/*
 * Prints each error's stack trace, then passes the same error to the wrapped callback.
 */
package com.syvonix.lib.applet.canvas.draw

internal class ErrorCallbackWrapper(private val callback: (Throwable) -> Unit) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.printStackTrace()
        callback(error)
    }
}
