package app.util

import com.syvonix.lib.applet.client.FinAppTrace

object TextHelper {

    /** The value, or the default when there is none. */
    fun pickInt(default: Int, value: Int?): Int = value ?: default

    /** Traces the message with the given text appended. */
    fun traceAppend(builder: StringBuilder, text: String?, tag: String) {
        FinAppTrace.d(tag, builder.append(text).toString())
    }
}
