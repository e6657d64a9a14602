package com.syvonix.lib.applet.client

import android.util.Log
import com.syvonix.lib.applet.modules.log_delegate.FinAppLog

/**
 * The SDK's log: debug and warning lines go to logcat while logging is on (the host's debug mode,
 * or the FinAppTrace log tag at DEBUG), errors always.
 */
object FinAppTrace {

    private const val TAG = "FinAppTrace"

    @JvmStatic
    fun isLogEnable(): Boolean = FinAppLog.isDebugMode || Log.isLoggable(TAG, Log.DEBUG)

    @JvmStatic
    fun d(tag: String?, msg: String?) {
        if (isLogEnable()) Log.d(tag, msg.orEmpty())
    }

    @JvmStatic
    fun d(msg: String?) = d(TAG, msg)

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
