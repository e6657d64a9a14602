/*
 * Collects report events recorded for one API server and uploads them, signed, to the store's
 * report endpoint, either as a batch or as a single oversized event. EventRecorder drives it
 * through the listener methods once register has added this instance: accepts and handleEvent
 * filter by server and by configured message type, validateEvent sends oversized events alone, and
 * onEventRecorded starts a batch check. Every decision waits on ReportConfigManager's cached
 * config, which gives the count and size thresholds, the interval and the reportable flag, and
 * which each successful upload refreshes. A batch leaves the store before its upload, which is
 * posted after a random delay and retried once, after a fixed pause, on failure.
 */
package com.syvonix.lib.applet.report

import android.annotation.SuppressLint
import android.app.Application
import android.os.AsyncTask
import android.os.Build
import android.os.SystemClock
import com.syvonix.lib.applet.display.windowHeight
import com.syvonix.lib.applet.display.windowWidth
import com.syvonix.lib.applet.display.SizeUtils
import com.syvonix.lib.applet.report.ReportConfigManager.ConfigCallback
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.AppInfo
import com.syvonix.lib.applet.modules.report.model.DeviceInfo
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.report.model.toEvent
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.net.api.AppletStoreApiProvider
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivateReportExp
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.lib.applet.utils.PreferenceProperty
import kotlin.random.Random

/**
 * 信息上报
 *
 */
internal class PrivateReporter(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStore: FinStore
) : EventRecorder.EventListener {

    /**
     * Persisted through a preference key that starts with the API server address, so each server
     * keeps its own time; 0 is the unset default that init replaces.
     */
    private var lastReportTime by PreferenceProperty<Long>(application, "${finStore.getFinStoreConfig().apiServer}_lastReportTime", 0L)
    private val finStoreConfig by lazy { finStore.getFinStoreConfig() }
    private val deviceManager by lazy { DeviceManager(application) }
    private val reportConfigManager by lazy { ReportConfigManager(application, finStore) }

    /**
     * Read once at construction and sent with every upload, so a later change to the compression
     * flag is not picked up by this instance.
     */
    private val compressType: String = if (finAppConfig.isEnableApmDataCompression) "gzip" else ""

    /**
     * With lastReportTime left at 0, checkReport skips its interval test and sends at once;
     * starting the clock here makes the first small batch wait a full interval.
     */
    init {
        if (lastReportTime == 0L) {
            lastReportTime = System.currentTimeMillis()
        }
    }

    /**
     * Built fresh for each record; a null from AppInfoUtils becomes an empty field rather than
     * failing the report.
     */
    private fun buildAppInfo(): AppInfo {
        val appName = AppInfoUtils.getAppName(application) ?: ""
        val appVersion = AppInfoUtils.getAppVersion(application) ?: ""
        val appSignature = AppInfoUtils.getAppSignature(application) ?: ""
        val sdkKey = finStoreConfig.sdkKey
        val sdkVersion = "2.39.5"
        val fingerprint = finStoreConfig.fingerprint

        return AppInfo(appName, appVersion, appSignature, sdkKey, sdkVersion, fingerprint)
    }

    @SuppressLint("HardwareIds")
    private fun buildDeviceInfo(): DeviceInfo {
        val deviceBrand = Build.BRAND
        val deviceModel = Build.MODEL
        val deviceId = deviceManager.getDeviceId()
        // The height comes before the width, e.g. a window 1080 wide and 2340 high gives
        // "2340*1080".
        val windowWidth = application.windowHeight.toString() + "*" + application.windowWidth
        val systemVersion = Build.VERSION.RELEASE
        return DeviceInfo(deviceId, "Android", systemVersion, deviceBrand, deviceModel, windowWidth)
    }

    override fun accepts(event: ReportEvent): Boolean {
        return event.apiUrl == finStoreConfig.apiServer
    }

    /**
     * Builds the complete signed single-event request first, then compares its JSON byte size with
     * reportMsgSizeThreshold once the config is ready; result is therefore delivered
     * asynchronously, true only when the event was sent on its own. Example: threshold 2048,
     * request 3000 bytes → sent alone, true; 1500 bytes → false.
     */
    override fun validateEvent(event: ReportEvent, result: (Boolean) -> Unit) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            result.invoke(false)
            return
        }

        val app = buildAppInfo()
        val device = buildDeviceInfo()
        val eventList = listOf(event.toEvent())
        val record = PrivateReportRecord(
            app,
            device,
            eventList,
            System.currentTimeMillis(),
            finAppConfig.apmExtendInfo ?: emptyMap()
        )

        val exp = PrivateReportExp(deviceManager.getDeviceId())
        val req = PrivateReportReq(record, exp)
        // Signing happens before the size is measured, so whatever the signature adds to the
        // request counts toward the threshold.
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)

        reportConfigManager.checkReportConfigCache(object : ConfigCallback {
            override fun onConfigReady(reportConfigCache: ReportConfigCache) {
                // A null serialization or byte count is treated as zero.
                val reqSize = SizeUtils.orZero(gSon.toJson(req)?.toByteArray()?.size)
                FinAppTrace.d(
                    TAG,
                    "onCheckSingleReport reqSize : $reqSize, event : $event, reportConfigCache : $reportConfigCache"
                )
                // Strictly greater: a request exactly at the threshold is not sent alone.
                if (reqSize > reportConfigCache.reportMsgSizeThreshold) {
                    sendSingleReport(req)
                    result.invoke(true)
                } else {
                    result.invoke(false)
                }
            }
        })
    }

    /**
     * Until this is called no listener method runs, so nothing is reported.
     */
    fun register() {
        eventRecorder.addCallback(this)
    }

    /**
     * Answers asynchronously through EventTypeCallback: true only when the event's type is in the
     * config's reportMsgTypes.
     */
    override fun handleEvent(event: ReportEvent, result: (Boolean) -> Unit) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            result(false)
            return
        }
        reportConfigManager.checkReportConfigCache(EventTypeCallback(event, result))
    }

    /**
     * Every recorded event for this server starts a batch check; most checks end without sending
     * because of the count and interval rules.
     */
    override fun onEventRecorded(event: ReportEvent) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            return
        }
        checkReport()
    }

    /**
     * All given events go into one record stamped with the build time; the ReportEvent list is
     * carried along so sendReport can remove exactly these from the store.
     */
    private fun reportEventRecords(events: List<ReportEvent>, eventList: List<Event<Any>>) {
        val app = buildAppInfo()
        val device = buildDeviceInfo()
        val record = PrivateReportRecord(
            app,
            device,
            eventList,
            System.currentTimeMillis(),
            finAppConfig.apmExtendInfo ?: emptyMap()
        )
        reportRecord(events, record)
    }

    private fun checkReport() {
        FinAppTrace.d(TAG, "checkReport events lastReportTime : $lastReportTime")
        // This first fetch only lets an empty store return before waiting for the config.
        val events = eventRecorder.fetchEvents(finStoreConfig.apiServer, MAX_EVENT_RECORDS_COUNT)
        val size = events?.size
        FinAppTrace.d(TAG, "checkReport events : $size, $events")
        if (events == null || size == null || size < 1) {
            return
        }
        reportConfigManager.checkReportConfigCache(object : ConfigCallback {
            // Checks of events recorded together come back on different threads: one at a time, the
            // first sends the batch and moves lastReportTime, so the next finds the interval not passed.
            override fun onConfigReady(reportConfigCache: ReportConfigCache) { synchronized(this@PrivateReporter) {
                FinAppTrace.d(TAG, "checkReport reportConfigCache : $reportConfigCache")
                // The stored events are read again here, so a batch already sent is not seen twice.
                val events = eventRecorder.fetchEvents(finStoreConfig.apiServer, MAX_EVENT_RECORDS_COUNT)
                if (events.isNullOrEmpty()) {
                    return
                }
                val count = events.size

                // A batch at or above reportCountThreshold is sent at once; a smaller one waits
                // until reportInterval has passed since lastReportTime. Example: threshold 50,
                // interval 60000: 10 events 30 s after the last report → return; 10 events after
                // 90 s → send; 50 events → send regardless.
                if (count < reportConfigCache.reportCountThreshold) {
                    FinAppTrace.d(TAG, "checkReport lastReportTime : $lastReportTime")
                    if (lastReportTime > 0) {
                        val interval = System.currentTimeMillis() - lastReportTime
                        FinAppTrace.d(TAG, "checkReport interval : $interval")
                        if (interval < reportConfigCache.reportInterval) {
                            FinAppTrace.d(TAG, "checkReport interval : $interval, ${reportConfigCache.reportInterval}")
                            return
                        }
                    }
                }

                // At most MAX_EVENT_RECORDS_COUNT events go out per batch; any beyond stay stored
                // for a later trigger.
                val eventList = events.map { it.toEvent() }
                reportEventRecords(events, eventList)
            } }

        })
    }

    /**
     * Attaches the device id as the request's exp part and signs before handing off to sendReport.
     */
    @SuppressLint("CheckResult")
    private fun reportRecord(events: List<ReportEvent>, record: PrivateReportRecord) {
        FinAppTrace.d(TAG, "report : $record")
        val req = PrivateReportReq(record, PrivateReportExp(deviceManager.getDeviceId()))
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        sendReport(events, req)
    }

    @SuppressLint("StaticFieldLeak")
    private fun sendReport(events: List<ReportEvent>, req: PrivateReportReq) {
        // Both the timestamp and the store change happen before any network call, so later checks
        // neither resend these events nor ignore the interval, whatever the upload's outcome.
        lastReportTime = System.currentTimeMillis()
        // The store keeps only the events that are not in this batch.
        eventRecorder.saveEvents(finStoreConfig.apiServer,
            eventRecorder.fetchEvents(finStoreConfig.apiServer, Int.MAX_VALUE).orEmpty() - events.toSet())
        // Only logs the current lastReportTime; it runs after a successful upload or once retries
        // are used up.
        val lastReportTimeAction = LastReportTimeAction()

        val delayedReportAction = DelayedReportAction(req, lastReportTimeAction)
        // The upload starts only when the config marks reporting as allowed; otherwise the events,
        // already removed from the store, are not sent.
        reportConfigManager.checkReportConfigCache(ReportableCallback(delayedReportAction))
    }

    @SuppressLint("StaticFieldLeak")
    private fun sendSingleReport(req: PrivateReportReq) {
        val singleReportAction = SingleReportAction(req)
        reportConfigManager.checkReportConfigCache(SingleReportableCallback(singleReportAction))
    }

    private inner class EventTypeCallback(
        private val event: ReportEvent,
        private val result: (Boolean) -> Unit
    ) : ConfigCallback {

        override fun onConfigReady(reportConfigCache: ReportConfigCache) {
            val eventType = event.eventType
            val reportMsgTypes = reportConfigCache.reportMsgTypes
            FinAppTrace.d(TAG, "onCheckEventType $eventType, $reportMsgTypes")
            result.invoke(reportMsgTypes.contains(eventType))
        }
    }

    private inner class LastReportTimeAction : () -> Unit {
        override fun invoke() {
            FinAppTrace.d(TAG, "report lastReportTime : $lastReportTime")
        }
    }

    /**
     * Holds one request and the retry counter shared by all its attempts; each invoke schedules a
     * fresh delayed send on the thread pool.
     */
    private inner class DelayedReportAction(
        private val req: PrivateReportReq,
        private val lastReportAction: () -> Unit
    ) : () -> Unit {
        private var retry = 0

        override fun invoke() {
            val retryAction = RetryAction()
            val sendReportAction = SendReportAction(retryAction)
            // Random delay to spread reports over time
            val delay = (0L..DELAY_REPORT_RANDOM_MAX).random(Random)
            FinAppTrace.d(TAG, "report delay : $delay")
            DelayTask(delay, sendReportAction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        /**
         * With MAX_RETRY_COUNT 1 a request gets at most two attempts: first failure at retry 0
         * re-signs through resetData and reschedules, setting retry to 1; the second failure
         * reaches lastReportAction. Since invoke only schedules a background task, the counter
         * rises long before that attempt can fail.
         */
        private inner class RetryAction : () -> Unit {
            override fun invoke() {
                if (retry < MAX_RETRY_COUNT) {
                    FinAppTrace.d(TAG, "report onRetry")
                    req.resetData(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    this@DelayedReportAction.invoke()
                    retry++
                } else {
                    lastReportAction.invoke()
                }
            }
        }

        private inner class SendReportAction(
            private val retryAction: RetryAction
        ) : () -> Unit {
            /**
             * Posts the store config as JSON, the signed request and compressType; the response
             * body carries the new report config.
             */
            override fun invoke() {
                FinAppTrace.d(TAG, "server : ${finStoreConfig.apiServer}\r\nreq : $req")
                AppletStoreApiProvider.getStoreApi()
                    .getPrivateReportConfig(gSon.toJson(finStoreConfig), req, compressType)
                    .enqueue(ReportCallback())
            }

            private inner class ReportCallback : Callback<ApiResponse<ReportConfig>> {

                /**
                 * A transport-level failure; the 30-second pause and the retry run on a pool
                 * thread rather than inside this callback.
                 */
                override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                    FinAppTrace.d("RestUtil", "request onFailure:" + t.localizedMessage)
                    FinAppTrace.e(TAG, "report error : ${t.localizedMessage}")
                    FailureRetryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                override fun onResponse(
                    call: Call<ApiResponse<ReportConfig>>,
                    response: Response<ApiResponse<ReportConfig>>
                ) {
                    // The returned config replaces the cached one, so later threshold, interval
                    // and reportable checks follow what the server sent.
                    if (response.isSuccessful) {
                        val body = response.body() as ApiResponse<ReportConfig?>
                        FinAppTrace.d(TAG, "report success")
                        reportConfigManager.updateReportConfigCache(body.data)
                        lastReportAction.invoke()
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")
                        val errorBody = response.errorBody()
                        val resultStr = errorBody?.string()
                        // Prefers a non-blank error field parsed from the error body and falls
                        // back to the raw body text; the message is only logged.
                        val errorMsg = resultStr.getResponseError()?.error?.takeIf { it.isNotBlank() } ?: resultStr
                        val lastError = Throwable(errorMsg)
                        FinAppTrace.e(TAG, "report error : ${lastError.localizedMessage}")
                        ResponseErrorRetryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                }

                /**
                 * Waits ERROR_RETRY_DELAY_MS on a pool thread and then asks retryAction whether
                 * another attempt is allowed; ResponseErrorRetryTask below does the same for
                 * unsuccessful responses.
                 */
                private inner class FailureRetryTask : AsyncTask<Any, Any, Any>() {

                    override fun doInBackground(vararg params: Any): Any? {
                        SystemClock.sleep(ERROR_RETRY_DELAY_MS)
                        retryAction.invoke()
                        return null
                    }
                }

                private inner class ResponseErrorRetryTask : AsyncTask<Any, Any, Any>() {

                    override fun doInBackground(vararg params: Any): Any? {
                        SystemClock.sleep(ERROR_RETRY_DELAY_MS)
                        retryAction.invoke()
                        return null
                    }
                }

            }

        }

        /**
         * Sleeping here occupies a pool thread for the whole random delay before the send is
         * enqueued.
         */
        private inner class DelayTask(
            private val delay: Long,
            private val sendReportAction: SendReportAction
        ) : AsyncTask<Any, Any, Any>() {

            override fun doInBackground(vararg params: Any): Any? {
                SystemClock.sleep(delay)
                sendReportAction.invoke()
                return null
            }

        }

    }

    /**
     * When reporting is not allowed the action is dropped without retry or log.
     */
    private class ReportableCallback(
        private val action: () -> Unit
    ) : ConfigCallback {

        override fun onConfigReady(reportConfigCache: ReportConfigCache) {
            if (reportConfigCache.reportable) {
                action.invoke()
            }
        }
    }

    /**
     * Same delay and retry scheme as DelayedReportAction, but nothing runs after the last retry
     * fails and success only refreshes the config.
     */
    private inner class SingleReportAction(
        private val req: PrivateReportReq
    ) : () -> Unit {
        private var retry = 0

        override fun invoke() {
            val retryAction = SingleRetryAction()
            val sendReportAction = SingleSendAction(retryAction)
            // Random delay to spread reports over time
            val delay = (0L..DELAY_REPORT_RANDOM_MAX).random(Random)
            FinAppTrace.d(TAG, "singleReport delay : $delay")
            SingleDelayTask(delay, sendReportAction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        private inner class SingleRetryAction : () -> Unit {
            override fun invoke() {
                // At most one retry, re-signed through resetData; after that the single request is
                // dropped.
                if (retry < MAX_RETRY_COUNT) {
                    FinAppTrace.d(TAG, "singleReport onRetry")
                    req.resetData(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    this@SingleReportAction.invoke()
                    retry++
                }
            }
        }

        private inner class SingleSendAction(
            private val retryAction: SingleRetryAction
        ) : () -> Unit {
            override fun invoke() {
                // Uses the same endpoint, config JSON and compression as the batch upload.
                AppletStoreApiProvider.getStoreApi()
                    .getPrivateReportConfig(gSon.toJson(finStoreConfig), req, compressType)
                    .enqueue(SingleReportCallback())
            }

            private inner class SingleReportCallback : Callback<ApiResponse<ReportConfig>> {

                override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                    FinAppTrace.d("RestUtil", "request onFailure:" + t.localizedMessage)
                    FinAppTrace.e(TAG, "singleReport error : ${t.localizedMessage}")
                    SingleFailureRetryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                override fun onResponse(
                    call: Call<ApiResponse<ReportConfig>>,
                    response: Response<ApiResponse<ReportConfig>>
                ) {
                    // Success only refreshes the cached config; lastReportTime is not changed by
                    // single reports.
                    if (response.isSuccessful) {
                        val body = response.body() as ApiResponse<ReportConfig?>
                        FinAppTrace.d(TAG, "singleReport success $req")
                        reportConfigManager.updateReportConfigCache(body.data)
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")
                        val errorBody = response.errorBody()
                        val resultStr = errorBody?.string()
                        // Same message rule as the batch path: non-blank parsed error field,
                        // otherwise raw body text.
                        val errorMsg = resultStr.getResponseError()?.error?.takeIf { it.isNotBlank() } ?: resultStr
                        val lastError = Throwable(errorMsg)
                        FinAppTrace.e(TAG, "singleReport error : ${lastError.localizedMessage}")
                        SingleResponseErrorRetryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                }

                /**
                 * Both retry tasks wait ERROR_RETRY_DELAY_MS on a pool thread before calling
                 * SingleRetryAction, which decides whether another attempt runs.
                 */
                private inner class SingleFailureRetryTask : AsyncTask<Any, Any, Any>() {
                    override fun doInBackground(vararg params: Any): Any? {
                        SystemClock.sleep(ERROR_RETRY_DELAY_MS)
                        retryAction.invoke()
                        return null
                    }
                }

                private inner class SingleResponseErrorRetryTask : AsyncTask<Any, Any, Any>() {
                    override fun doInBackground(vararg params: Any): Any? {
                        SystemClock.sleep(ERROR_RETRY_DELAY_MS)
                        retryAction.invoke()
                        return null
                    }
                }
            }
        }

        private inner class SingleDelayTask(
            private val delay: Long,
            private val sendReportAction: SingleSendAction
        ) : AsyncTask<Any, Any, Any>() {
            /**
             * Like DelayTask, holds a pool thread for up to 100 seconds before enqueueing the
             * send.
             */
            override fun doInBackground(vararg params: Any): Any? {
                SystemClock.sleep(delay)
                sendReportAction.invoke()
                return null
            }
        }
    }

    /**
     * Same reportable gate as ReportableCallback, applied to single-event uploads.
     */
    private class SingleReportableCallback(
        private val action: () -> Unit
    ) : ConfigCallback {

        override fun onConfigReady(reportConfigCache: ReportConfigCache) {
            if (reportConfigCache.reportable) {
                action.invoke()
            }
        }
    }

    companion object {
        private const val TAG = "PrivateReporter"
        /**
         * Upper bound on events read from the store per check and therefore per batch.
         */
        private const val MAX_EVENT_RECORDS_COUNT = 300
        /**
         * Milliseconds; the random send delay is drawn from 0 up to this value, i.e. at most 100
         * s.
         */
        private const val DELAY_REPORT_RANDOM_MAX = 100000L
        /**
         * Milliseconds waited after a failed or unsuccessful upload before a retry is considered:
         * 30 s.
         */
        private const val ERROR_RETRY_DELAY_MS = 30000L
        /**
         * Retries of a report after a failure or an unsuccessful response.
         */
        private const val MAX_RETRY_COUNT = 1
    }
}
