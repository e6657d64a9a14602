package com.syvonix.lib.applet.feature.display

/** Runs the action on each item of a snapshot, so an action may add or remove items meanwhile. */
fun <T> Iterable<T>.forEachItem(action: (T) -> Unit) {
    toList().forEach(action)
}
