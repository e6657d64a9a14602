/*
 * Turns each applet lifecycle, page, error and custom report into a typed event and passes it
 * through the registered listeners before it is stored per API server. Every report method builds
 * an Event with its payload and hands it to dispatch. dispatch converts the event to a
 * ReportEvent, lets the first accepting listener handle and then validate it, and only after that
 * writes it to the store and notifies all listeners. The same store, reached through StoreManager
 * on the client application, also serves fetchEvents and saveEvents. Listeners must be added
 * through addCallback before events arrive, otherwise events are dropped.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.filestore.StoreManager
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEvent
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletCloseEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEventPayload
import com.syvonix.lib.applet.modules.report.model.CustomEvent
import com.syvonix.lib.applet.modules.report.model.CustomEventPayload
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PageHideEvent
import com.syvonix.lib.applet.modules.report.model.PageHideEventPayload
import com.syvonix.lib.applet.modules.report.model.PageShowEvent
import com.syvonix.lib.applet.modules.report.model.PageShowEventPayload
import com.syvonix.lib.applet.modules.report.model.SandboxCrashEvent
import com.syvonix.lib.applet.modules.report.model.SandboxCrashEventPayload
import com.syvonix.lib.applet.modules.report.model.toReportEvent

/**
 * Desc: 事件记录器
 */
class EventRecorder : EventReporter {

    /**
     * Insertion-ordered and duplicate-free, so the listener added first wins in dispatch and
     * adding the same listener twice keeps one entry; the set is created on first use.
     */
    private val callbacks by lazy { LinkedHashSet<EventListener>() }

    /**
     * A listener of this type both decides whether an event gets stored and is told afterwards
     * about every stored event; addCallback keeps only instances of this subtype.
     */
    interface EventListener : EventReporter.Listener {
        /**
         * 校验本事件，回调结果为false时事件会被记录
         *
         * @param event 即将上报的事件
         * @param callback 回调方法
         */
        fun validateEvent(event: ReportEvent, callback: (Boolean) -> Unit)

        /**
         * 处理本事件
         */
        fun handleEvent(event: ReportEvent, callback: (Boolean) -> Unit)

        /**
         * Called on every registered listener after the event has been written to the store, not
         * only on the listener that handled it.
         */
        fun onEventRecorded(event: ReportEvent)

        /**
         * Checked in registration order; the first listener returning true is the only one whose
         * handleEvent and validateEvent run for that event.
         */
        fun accepts(event: ReportEvent): Boolean
    }

    override fun reportCustomEvent(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        eventType: String,
        eventName: String,
        timestamp: Long,
        payload: String
    ) {
        // Only the custom event takes its type from the caller; the name and the raw payload
        // string go into CustomEventPayload unchanged.
        dispatch(
            CustomEvent(
                eventType = eventType,
                timestamp = timestamp,
                appletId = appletId,
                appletVersion = appletVersion,
                appletType = appletType,
                isDebug = isDebug,
                frameworkVersion = frameworkVersion,
                organId = organId,
                apiUrl = apiUrl,
                data = CustomEventPayload(eventName = eventName, payload = payload)
            )
        )
    }

    override fun reportPageHide(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long
    ) {
        dispatch(
            PageHideEvent(
                timestamp = timestamp,
                appletId = appletId,
                appletVersion = appletVersion,
                appletType = appletType,
                isDebug = isDebug,
                frameworkVersion = frameworkVersion,
                organId = organId,
                apiUrl = apiUrl,
                data = PageHideEventPayload(pageId = pageId, pagePath = pagePath)
            )
        )
    }

    override fun reportPageShow(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long
    ) {
        dispatch(
            PageShowEvent(
                timestamp = timestamp,
                appletId = appletId,
                appletVersion = appletVersion,
                appletType = appletType,
                isDebug = isDebug,
                frameworkVersion = frameworkVersion,
                organId = organId,
                apiUrl = apiUrl,
                data = PageShowEventPayload(pageId = pageId, pagePath = pagePath)
            )
        )
    }

    override fun reportAppletStart(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        startTime: Long,
        desc: String,
        timestamp: Long,
        startType: String,
        path: String
    ) {
        // desc is stored as startDesc, and startTime and timestamp stay separate fields, so the
        // caller must supply both.
        dispatch(
            AppletStartEvent(
                timestamp = timestamp,
                appletId = appletId,
                appletVersion = appletVersion,
                appletType = appletType,
                isDebug = isDebug,
                frameworkVersion = frameworkVersion,
                organId = organId,
                apiUrl = apiUrl,
                data = AppletStartEventPayload(
                    startDesc = desc,
                    startTime = startTime,
                    startType = startType,
                    path = path
                )
            )
        )
    }

    override fun reportAppletStartFail(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long
    ) {
        // The failure text passed as desc becomes failDesc in the payload.
        dispatch(
            AppletStartFailEvent(
                timestamp = timestamp,
                appletId = appletId,
                appletVersion = appletVersion,
                appletType = appletType,
                isDebug = isDebug,
                frameworkVersion = frameworkVersion,
                organId = organId,
                apiUrl = apiUrl,
                data = AppletStartFailEventPayload(failDesc = desc)
            )
        )
    }

    override fun reportAppletClose(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        startTime: Long,
        duration: Long,
        path: String
    ) {
        // duration is taken as given; it is not derived here from startTime and timestamp.
        dispatch(
            AppletCloseEvent(
                timestamp = timestamp,
                appletId = appletId,
                appletVersion = appletVersion,
                appletType = appletType,
                isDebug = isDebug,
                frameworkVersion = frameworkVersion,
                organId = organId,
                apiUrl = apiUrl,
                data = AppletCloseEventPayload(
                    duration = duration,
                    startTime = startTime,
                    path = path
                )
            )
        )
    }

    override fun reportAppletError(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long
    ) {
        // Applet errors are recorded as a SandboxCrashEvent, with desc as the only payload field.
        dispatch(
            SandboxCrashEvent(
                timestamp = timestamp,
                appletId = appletId,
                appletVersion = appletVersion,
                appletType = appletType,
                isDebug = isDebug,
                frameworkVersion = frameworkVersion,
                organId = organId,
                apiUrl = apiUrl,
                data = SandboxCrashEventPayload(desc = desc)
            )
        )
    }

    override fun reportAccessException(
        appletId: String,
        appletVersion: String,
        appletType: Int,
        isDebug: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timestamp: Long
    ) {
        dispatch(
            AccessExceptionEvent(
                timestamp = timestamp,
                appletId = appletId,
                appletVersion = appletVersion,
                appletType = appletType,
                isDebug = isDebug,
                frameworkVersion = frameworkVersion,
                organId = organId,
                apiUrl = apiUrl,
                data = AccessExceptionEventPayload(url = url, desc = desc)
            )
        )
    }

    /**
     * Decides whether a single event is stored. Example: listeners A and B are registered in that
     * order and only B accepts. B.handleEvent runs; if it answers true, B.validateEvent runs, and
     * an answer of false stores the event and notifies both A and B. A handleEvent answer of
     * false, a validateEvent answer of true, or no accepting listener leaves the event unstored.
     */
    private fun <Payload> dispatch(event: Event<Payload>) {
        FinAppTrace.d(TAG, "record $event")
        // With no listeners the event is logged and discarded; it is not kept for later.
        if (callbacks.isEmpty()) {
            FinAppTrace.d(TAG, "record callbacks is empty")
            return
        }

        val reportEvent = event.toReportEvent()
        // 每个事件，只需要让有兴趣处理事件的callback处理一次
        callbacks.firstOrNull { it.accepts(reportEvent) }?.also { callback ->
            callback.handleEvent(
                reportEvent,
                callback = { block ->
                    if (block) {
                        // Validation starts only inside the handleEvent callback, so it always
                        // follows a successful handle, even when the listener answers later.
                        callback.validateEvent(
                            event = reportEvent,
                            callback = {
                                if (!it) {
                                    // 不阻拦事件继续上报
                                    recordReportEvent(reportEvent)
                                }
                            }
                        )
                    }
                }
            )
        }
    }

    /**
     * Runs on whatever thread the validate callback uses. The store is chosen by the event's
     * apiUrl, so fetchEvents and saveEvents see the event only when called with that same string.
     */
    private fun recordReportEvent(event: ReportEvent) {
        FinAppTrace.d(TAG, "recordReportEvent : $event")
        getDatabase().getReportStore(event.apiUrl).addEvent(event)
        callbacks.forEach {
            it.onEventRecorded(event)
        }
    }

    private fun getDatabase(): StoreManager {
        // Throws NullPointerException when the client has no application set, so every store
        // access fails until one is set.
        val application = FinAppClient.application ?: throw NullPointerException()
        return StoreManager.getInstance(application)
    }

    override fun fetchEvents(apiServer: String, count: Int): List<ReportEvent>? {
        // Returns null when loadAll does; otherwise returns at most count events, in the order
        // loadAll gives. take throws IllegalArgumentException on a negative count.
        return getDatabase().getReportStore(apiServer).loadAll()?.take(count)
    }

    override fun saveEvents(apiServer: String, events: List<ReportEvent>) {
        // Hands the whole list to the store for the given server.
        getDatabase().getReportStore(apiServer).save(events)
    }

    override fun <T : EventReporter.Listener> addCallback(callback: T) {
        // Listeners of any other Listener subtype are ignored without an error.
        if (callback is EventListener) {
            callbacks.add(callback)
        }
    }

    companion object {
        private const val TAG = "EventRecorder"
    }

}
