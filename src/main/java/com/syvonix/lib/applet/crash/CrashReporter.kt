/*
 * Installs itself as the process-wide uncaught exception handler when the object is first
 * accessed. On each crash it reports the full stack trace through eventRecorder, but only if some
 * frame of the throwable's own stack is in the com.syvonix.lib.applet package. It then passes the
 * crash to the default handler that was installed before it, or only logs the trace when there was
 * none.
 */
package com.syvonix.lib.applet.crash

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.eventRecorder
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer

object CrashReporter : Thread.UncaughtExceptionHandler {
    /**
     * Initializers run in declaration order, so this captures the previous default handler before
     * the init block replaces it with this object. Moving it below the init block would capture
     * this object and make uncaughtException call itself.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
        FinAppTrace.d("ExceptionHandler", "init")
    }

    // The handler is installed when the object is first touched; calling this only forces that.
    fun init() {
    }

    private fun stackTraceToString(e: Throwable): String {
        val infoString: String
        val writer: Writer = StringWriter()
        val printWriter = PrintWriter(writer)
        e.printStackTrace(printWriter)
        printWriter.close()
        infoString = writer.toString()

        return infoString
    }

    private fun handleException(e: Throwable) {
        FinAppTrace.d("ExceptionHandler", "handleException")
        val elements = e.stackTrace
        if (elements.isEmpty()) {
            FinAppTrace.d("ExceptionHandler", "handleException stackTraceElements is empty")
            return
        }

        var firstAppletElement: StackTraceElement? = null
        for (element in elements) {
            if (element.className?.contains("com.syvonix.lib.applet") == true) {
                firstAppletElement = element
                break
            }
        }

        if (firstAppletElement == null) {
            FinAppTrace.d("ExceptionHandler", "handleException firstAppletElement is null")
            return
        }
        val errorString = stackTraceToString(e)
        FinAppTrace.d("ExceptionHandler", "handleException $errorString")

        eventRecorder.reportAppletError(
            "", "",
            0, false, "", "", "", errorString, System.currentTimeMillis()
        )
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        handleException(e)
        if (defaultHandler == null) {
            FinAppTrace.e("ExceptionHandler", stackTraceToString(e))
        } else {
            defaultHandler.uncaughtException(t, e)
        }
    }
}
