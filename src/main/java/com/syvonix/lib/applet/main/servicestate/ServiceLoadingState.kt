/*
 * Starts the applet's JavaScript service and watches it until it reports ready. If the service is
 * already ready, nothing happens. If a runtime is available, one prepare-and-load is done without
 * a timer. Otherwise service.html must exist in the applet source folder, and a scheduled executor
 * repeatedly retries loading. When the schedule ends and the service is still not ready, error
 * 12003 is raised. The serviceLoading flag and the stored executor keep a second schedule from
 * overlapping a running one, and onDestroy shuts the executor down.
 */
package com.syvonix.lib.applet.main.servicestate

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.utils.TimerUtils
import java.io.File
import java.util.concurrent.ScheduledExecutorService

internal class ServiceLoadingState(activity: FinAppHomeActivity) : BaseServiceState(activity) {

    companion object {
        private const val TAG = "ServiceLoadingState"
    }

    /**
     * Set before scheduling. It is cleared when a tick finds the service ready or when the
     * schedule's final callback runs.
     */
    private var serviceLoading = false
    /**
     * Kept so that a new schedule and onDestroy can both shut down the running executor.
     */
    private var timeoutExecutor: ScheduledExecutorService? = null

    override fun onCreate() {
        super.onCreate()
        loadService()
    }

    override fun onDestroy() {
        super.onDestroy()
        timeoutExecutor?.shutdown()
    }

    private fun loadService() {
        if (apiEngine.isServiceReady()) {
            FinAppTrace.d(TAG, "loadService() isServiceReady")
            return
        } else if (containerDelegate.getRuntime().hasValue()) {
            eventQueueManager.onFinAppletEvent(finAppInfo.appId, "load_service_start", success = false)
            apiEngine.prepareService()
            apiEngine.loadServiceWith(finAppInfo.startParams)
            return
        }
        val appletRoot = appConfig.getMiniAppSourcePath(activity)
        // A missing service.html raises error 12002 and returns before any timer is created.
        if (!File(appletRoot, "service.html").exists()) {
            FinAppTrace.d(TAG, "loadService() service.html not found")
            eventQueue.enterError(Error(12002, "",
                activity.getString(R.string.fin_applet_service_file_not_found)), false)
            return
        } else {
            if (serviceLoading) {
                FinAppTrace.d(TAG, "loadService() service is loading")
                return
            }

            serviceLoading = true
            val timeoutPeriodCount = 10L

            // Any earlier executor is stopped before the field is replaced, so two schedules never
            // retry at once.
            timeoutExecutor?.shutdown()
            timeoutExecutor = TimerUtils.schedule({ periodCount, executor ->
                FinAppTrace.d(
                    TAG,
                    "loadService() period count : $periodCount, isServiceReady : ${apiEngine.isServiceReady()}"
                )
                // Each tick either stops the executor once the service is ready or reports
                // load_service_start and retries the load. periodCount is used only in the log
                // line.
                if (apiEngine.isServiceReady()) {
                    serviceLoading = false
                    executor.shutdown()
                } else {
                    eventQueueManager.onFinAppletEvent(finAppInfo.appId, "load_service_start", success = false)
                    apiEngine.retryService()
                    apiEngine.loadServiceWith(finAppInfo.startParams)
                }
            }, {
                // This callback raises 12003 only when the service is still not ready, and it
                // always clears serviceLoading.
                if (!apiEngine.isServiceReady()) {
                    eventQueue.enterError(Error(12003, "",
                        activity.getString(R.string.fin_applet_service_timeout)), false)
                }
                serviceLoading = false
            }, timeoutPeriodCount, 0L, 5 * 1000L, isMainThread = true)
        }
    }

}
