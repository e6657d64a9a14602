// Stand-in for the maker's logging library (com.syvonix.xlog): FLog logs through XLog, to logcat
// and to the current applet's log file.
package com.syvonix.xlog

import android.util.Log

object FLog {

    @JvmStatic
    fun d(tag: String, msg: String?) = XLog.getInstance().log(Log.DEBUG, tag, msg)

    @JvmStatic
    fun i(tag: String, msg: String?) = XLog.getInstance().log(Log.INFO, tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String?) = XLog.getInstance().log(Log.ERROR, tag, msg)
}
