/*
 * Runs ScheduledTask instances on one lazily created Timer and keeps them in a SparseArray keyed
 * by taskId, so they can be cancelled by id.
 */
package com.syvonix.lib.applet.timer

import android.util.SparseArray
import java.util.Timer

/**
 * 定时任务调度器，基于 Timer
 */
internal class TaskScheduler {
    private val timer by lazy {
        Timer()
    }

    private val timerTasks by lazy {
        SparseArray<ScheduledTask>()
    }

    fun schedulePeriodic(timerTask: ScheduledTask) {
        // Storing under an id already in use replaces the older entry without cancelling it.
        timerTasks.put(timerTask.taskId, timerTask)
        try {
            timer.scheduleAtFixedRate(
                timerTask,
                timerTask.delayMillis,
                timerTask.periodMillis
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun scheduleOnce(timerTask: ScheduledTask) {
        timerTasks.put(timerTask.taskId, timerTask)
        try {
            timer.schedule(timerTask, timerTask.delayMillis)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun cancelTask(taskId: Int) {
        timerTasks[taskId]?.cancel()
        timerTasks.remove(taskId)
    }

    fun cancelAll() {
        // The lazy Timer stays cancelled after this, so later schedule calls only print the
        // exception.
        timer.cancel()
        timerTasks.clear()
    }
}
