// Stand-in for the maker's logging library (com.syvonix.xlog), which is not served: it writes each
// line to logcat and, once init has named a directory, appends it to a daily file per applet there.
package com.syvonix.xlog

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class XLog private constructor() {

    private var dir: File? = null
    private var appId: String? = null
    private var logLevel = Log.VERBOSE
    private var maxAliveSec = 7 * 24 * 3600L

    /** Logs of the applet go under dir, or under the app's files when no dir is given. */
    @Synchronized
    fun init(context: Context, appId: String?, dir: String?) {
        this.appId = appId
        this.dir = (if (dir.isNullOrEmpty()) File(context.filesDir, "xlog") else File(dir)).apply { mkdirs() }
        deleteExpired()
    }

    /** Lines below this android.util.Log priority are dropped. */
    fun setLogLevel(level: Int) {
        logLevel = level
    }

    /** Log files older than this are deleted. */
    @Synchronized
    fun setLogMaxAliveSec(sec: Long) {
        maxAliveSec = sec
        deleteExpired()
    }

    @Synchronized
    fun log(priority: Int, tag: String, msg: String?, appId: String? = this.appId) {
        if (priority < logLevel) return
        Log.println(priority, tag, msg.orEmpty())
        val dir = dir ?: return
        val now = Date()
        val level = "VVDIWEA"[priority.coerceIn(0, 6)]
        File(dir, "${appId}_${SimpleDateFormat("yyyyMMdd", Locale.US).format(now)}.log")
            .appendText("${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)} $level/$tag: $msg\n")
    }

    private fun deleteExpired() {
        val oldest = System.currentTimeMillis() - maxAliveSec * 1000
        dir?.listFiles()?.filter { it.lastModified() < oldest }?.forEach { it.delete() }
    }

    companion object {
        private val instance = XLog()

        @JvmStatic
        fun getInstance() = instance

        /** One bridge call: its kind (invoke, publish, callback, ...), event and params. */
        @JvmStatic
        fun logBridgeCall(appId: String?, type: String, event: String?, params: String?) {
            instance.log(Log.DEBUG, "Bridge", "$type event=$event params=$params", appId)
        }

        @JvmStatic
        fun logJavascript(appId: String?, script: String?) {
            instance.log(Log.VERBOSE, "Javascript", script, appId)
        }
    }
}
