package com.syvonix.lib.applet.client

import android.util.Log

/**
 * The SDK's log: debug and warning lines go to logcat while logging is on, errors always.
 */
object FinAppTrace {

    private const val TAG = "FinAppTrace"

    @JvmStatic
    fun isLogEnable(): Boolean = Log.isLoggable(TAG, Log.DEBUG)

    @JvmStatic
    fun d(tag: String?, msg: String?) {
        if (isLogEnable()) Log.d(tag, msg.orEmpty())
    }

    @JvmStatic
    fun w(tag: String?, msg: String?) {
        if (isLogEnable()) Log.w(tag, msg.orEmpty())
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
        Log.e(tag, msg.orEmpty())
    }

    @JvmStatic
    fun e(msg: String?) = e(TAG, msg)
}
