package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

/** The main thread's handler. */
object MainHandler {

    @JvmStatic
    val handler: Handler
        get() = Handler(Looper.getMainLooper())

    @JvmStatic
    fun get(): Handler = handler
}
