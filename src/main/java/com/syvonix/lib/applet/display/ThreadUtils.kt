/*
 * Tells whether the calling thread is running the main looper.
 */
package com.syvonix.lib.applet.display

import android.os.Looper

object ThreadUtils {

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
