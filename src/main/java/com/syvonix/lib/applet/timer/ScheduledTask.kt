/*
 * Wraps a lambda as a TimerTask that receives the task itself, with its id and timing, on each
 * firing.
 */
package com.syvonix.lib.applet.timer

import java.util.TimerTask

internal class ScheduledTask(
    val taskId: Int,
    val priority: Int,
    val delayMillis: Long,
    val periodMillis: Long,
    private val run: (task: ScheduledTask) -> Unit
) : TimerTask() {

    override fun run() {
        run.invoke(this)
    }
}
