package com.syvonix.lib.applet.ext.async

import java.util.concurrent.Executors

private val executor = Executors.newCachedThreadPool()

/** Runs the task on a background thread. */
fun <T> T.doAsync(task: T.() -> Unit) {
    executor.execute { task() }
}
