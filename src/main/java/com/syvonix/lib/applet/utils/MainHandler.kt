package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

/** The main thread's handler. */
object MainHandler {

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun get(): Handler = handler

    /** Whether the main looper exists yet, so work can be posted to it. */
    @JvmStatic
    fun isReady(): Boolean = Looper.getMainLooper() != null
}
