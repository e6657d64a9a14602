package com.syvonix.lib.applet.display

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Runs the action at once when called on the main thread, else posts it to the main looper.
 */
fun runOnUI(context: Context, action: () -> Unit) {
    if (Looper.myLooper() == context.mainLooper) action() else Handler(context.mainLooper).post(action)
}
