// Stand-in for the maker's logging library (com.syvonix.xlog): the download log lines of applets
// and the framework, written through XLog.
package com.syvonix.xlog

import android.util.Log

private const val TAG = "Download"

fun xlogcatStart(appId: String?, url: String?) {
    XLog.getInstance().log(Log.INFO, TAG, "start url=$url", appId)
}

/** A failed download is logged as an error with its message. */
fun xlogcat(success: Boolean, appId: String?, url: String?, fileName: String?, message: String?) {
    XLog.getInstance().log(
        if (success) Log.INFO else Log.ERROR, TAG,
        "${if (success) "done" else "failed"} url=$url file=$fileName message=$message", appId
    )
}
