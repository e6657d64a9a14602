package com.syvonix.lib.applet.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object TimerUtils {

    /**
     * Runs [onPeriod] [count] times, [period] ms apart after [delay] ms, then [onFinish] once;
     * shutting the executor down stops both. With [isMainThread] both run on the main thread.
     */
    fun schedule(
        onPeriod: (Int, ScheduledExecutorService) -> Unit,
        onFinish: () -> Unit,
        count: Long,
        delay: Long,
        period: Long,
        isMainThread: Boolean
    ): ScheduledExecutorService {
        val executor = Executors.newSingleThreadScheduledExecutor()
        val done = AtomicInteger()
        fun run(action: () -> Unit) {
            if (isMainThread) MainHandler.get().post { if (!executor.isShutdown) action() } else action()
        }
        executor.scheduleAtFixedRate({
            val periodCount = done.incrementAndGet()
            if (periodCount <= count) {
                run { onPeriod(periodCount, executor) }
            } else {
                run {
                    executor.shutdown()
                    onFinish()
                }
            }
        }, delay, period, TimeUnit.MILLISECONDS)
        return executor
    }
}
