package com.syvonix.lib.applet.main.load

/** A blocking call's outcome: its value, or the error that stood in its way. */
class ValueHolder<V, E>(val value: V?, val error: E?) {

    fun hasError() = error != null
}
