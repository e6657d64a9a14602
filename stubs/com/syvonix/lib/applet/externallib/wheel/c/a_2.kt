// Stand-in for the wheel library's text formatter (repackaged name kept): turns a wheel item into
// the text the wheel shows.
package com.syvonix.lib.applet.externallib.wheel.c

abstract class a_2<T> {

    /** The text shown for [item]. */
    abstract fun b(item: T): Any

    /** Formats any item of the wheel; an empty wheel slot shows "". */
    @Suppress("UNCHECKED_CAST")
    fun a(item: Any?): String = if (item == null) "" else b(item as T).toString()
}
