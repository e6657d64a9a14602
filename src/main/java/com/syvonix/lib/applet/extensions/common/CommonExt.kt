package com.syvonix.lib.applet.extensions.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** The activity this context is or wraps, if any. */
tailrec fun Context.asActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.asActivity()
    else -> null
}

/** Runs the action on each item of a copy, so an action may add to or remove from the list. */
fun <T> List<T>.forEachSafely(action: (T) -> Unit) = toList().forEach(action)

fun Int.oneOf(vararg values: Int) = this in values

fun Int?.orZero() = this ?: 0

fun Float?.orZero() = this ?: 0f
