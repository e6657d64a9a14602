package com.syvonix.lib.applet.ext.display

import android.app.Activity
import android.graphics.Color
import android.view.View
import com.syvonix.lib.applet.net.request.RequestHandler

/** The applet draws under the status bar; its capsule takes the bar's height as padding. */
fun Activity.applyWindowStyle() {
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    window.statusBarColor = Color.TRANSPARENT
}

private val requestHandlers = mutableMapOf<String, RequestHandler>()

/** The request handlers a host registered for its applets, by applet id. */
fun getRequestHandlers(): MutableMap<String, RequestHandler> = requestHandlers
