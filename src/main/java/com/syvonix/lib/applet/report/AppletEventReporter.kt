/*
 * Forwards applet lifecycle and monitoring events from the applet process to a remote reporting
 * service over AIDL. Each report method looks up the FinAppHomeActivity registered for the applet
 * id. It drops the event unless that activity's app type is "release". Otherwise it packs its
 * arguments, with the activity's FinAppInfo, into a call object and hands that object's send
 * method, as a function reference, to invokeAidlServerApi under a fixed API name. Each send passes
 * its string fields through orDefault with a FinAppInfo value as the fallback, replaces a negative
 * sequence with the stored one, and catches exceptions from the remote call.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.main.FinAppConfigSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.orDefault

/**
 * Holds no state of its own. Every report method reads what it needs from FinAppConfigSource at
 * call time, so a report made before the activity is registered, or after it is gone, is silently
 * lost.
 */
internal class AppletEventReporter : EventReporter {
    /**
     * The grayVersion argument here, as in every report method, is never forwarded; the call
     * objects always send appInfo.isGrayVersion instead.
     */
    override fun reportAppletStart(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        startTime: Long,
        desc: String,
        duration: Long,
        startType: String,
        path: String
    ) {
        // The safe cast yields null when no activity is registered for this applet id, and the
        // elvis operator then ends the call with nothing sent. A registered activity of another
        // type would make the cast throw instead.
        val finAppActivity = (FinAppConfigSource.getActivity(appletId) as FinAppHomeActivity?) ?: return
        // Only applets whose app type is exactly "release" are reported. Any other value returns
        // before anything is sent, and the comparison is case-sensitive.
        if (finAppActivity.mFinAppInfo.appType != "release") {
            return
        }
        // The call object captures all arguments now, so send can run whenever invokeAidlServerApi
        // supplies an IFinAppAidlServer. The string names the server API for invokeAidlServerApi;
        // it is not used inside the call object.
        finAppActivity.invokeAidlServerApi("recordAppletStartEvent",
            AppletStartCall(finAppActivity.mFinAppInfo, appletId, appletVersion, sequence, frameworkVersion,
                organId, apiUrl, startTime, desc, duration, startType, path)::send)
    }

    override fun reportPageShow(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long
    ) {
        // Same lookup, release check and dispatch pattern as reportAppletStart, carrying page id,
        // page path and timestamp instead of start data.
        val finAppActivity = (FinAppConfigSource.getActivity(appletId) as FinAppHomeActivity?) ?: return
        if (finAppActivity.mFinAppInfo.appType != "release") {
            return
        }
        finAppActivity.invokeAidlServerApi("recordPageShowEvent",
            PageShowCall(finAppActivity.mFinAppInfo, appletId, appletVersion, sequence, frameworkVersion,
                organId, apiUrl, pageId, pagePath, timestamp)::send)
    }

    override fun reportPageHide(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long
    ) {
        val finAppActivity = (FinAppConfigSource.getActivity(appletId) as FinAppHomeActivity?) ?: return
        if (finAppActivity.mFinAppInfo.appType != "release") {
            return
        }
        // Show and hide events carry identical fields; only the API name and the receiver method
        // differ, so the two are told apart by which call object is built.
        finAppActivity.invokeAidlServerApi("recordPageHideEvent",
            PageHideCall(finAppActivity.mFinAppInfo, appletId, appletVersion, sequence, frameworkVersion,
                organId, apiUrl, pageId, pagePath, timestamp)::send)
    }

    override fun reportAppletStartFail(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long
    ) {
        val finAppActivity = (FinAppConfigSource.getActivity(appletId) as FinAppHomeActivity?) ?: return
        if (finAppActivity.mFinAppInfo.appType != "release") {
            return
        }
        // Carries only a description and timestamp beyond the shared applet fields.
        finAppActivity.invokeAidlServerApi("recordAppletStartFailEvent",
            AppletStartFailCall(finAppActivity.mFinAppInfo, appletId, appletVersion, sequence, frameworkVersion,
                organId, apiUrl, desc, timestamp)::send)
    }

    override fun reportAppletError(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long
    ) {
        val finAppActivity = (FinAppConfigSource.getActivity(appletId) as FinAppHomeActivity?) ?: return
        if (finAppActivity.mFinAppInfo.appType != "release") {
            return
        }
        // The API name given here says sandbox crash while the public method says applet error.
        // SandboxCrashCall calls reportAppletError on the receiver, so both names meet in one
        // event.
        finAppActivity.invokeAidlServerApi("recordSandboxCrashEvent",
            SandboxCrashCall(finAppActivity.mFinAppInfo, appletId, appletVersion, sequence, frameworkVersion,
                organId, apiUrl, desc, timestamp)::send)
    }

    override fun reportAppletClose(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        startTime: Long,
        stayDuration: Long,
        endTime: Long,
        path: String
    ) {
        val finAppActivity = (FinAppConfigSource.getActivity(appletId) as FinAppHomeActivity?) ?: return
        if (finAppActivity.mFinAppInfo.appType != "release") {
            return
        }
        // Start time, stay duration and end time are passed through unchanged; no value is derived
        // from the others here.
        finAppActivity.invokeAidlServerApi("recordAppletCloseEvent",
            AppletCloseCall(finAppActivity.mFinAppInfo, appletId, appletVersion, sequence, frameworkVersion,
                organId, apiUrl, startTime, stayDuration, endTime, path)::send)
    }

    override fun reportAccessException(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timestamp: Long
    ) {
        val finAppActivity = (FinAppConfigSource.getActivity(appletId) as FinAppHomeActivity?) ?: return
        if (finAppActivity.mFinAppInfo.appType != "release") {
            return
        }
        // The url argument is the address that raised the exception. It is separate from apiUrl,
        // which identifies the reporting server.
        finAppActivity.invokeAidlServerApi("recordAccessExceptionEvent",
            AccessExceptionCall(finAppActivity.mFinAppInfo, appletId, appletVersion, sequence, frameworkVersion,
                organId, apiUrl, url, desc, timestamp)::send)
    }

    override fun reportCustomEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        eventType: String,
        eventName: String,
        timestamp: Long,
        payload: String
    ) {
        val finAppActivity = (FinAppConfigSource.getActivity(appletId) as FinAppHomeActivity?) ?: return
        if (finAppActivity.mFinAppInfo.appType != "release") {
            return
        }
        // Custom events go out under the APM monitor API name, with type, name and payload passed
        // as given.
        finAppActivity.invokeAidlServerApi("recordApmMonitorEvent",
            ApmMonitorCall(finAppActivity.mFinAppInfo, appletId, appletVersion, sequence, frameworkVersion,
                organId, apiUrl, eventType, eventName, timestamp, payload)::send)
    }

    /**
     * Callbacks are ignored, so a listener registered here receives nothing from this reporter.
     */
    override fun <T : EventReporter.Listener> addCallback(callback: T) {
    }

    /**
     * Returns null for any server and count, because this class stores no events to hand back.
     */
    override fun fetchEvents(apiServer: String, count: Int): List<ReportEvent>? {
        return null
    }

    /**
     * Discards the given events; nothing is kept for a later fetchEvents.
     */
    override fun saveEvents(apiServer: String, events: List<ReportEvent>) {
    }

    /**
     * Snapshot of one start report. The FinAppInfo taken at report time supplies the fallback
     * values used in send.
     */
    class AppletStartCall(private val appInfo: FinAppInfo,
                          private val appletId: String,
                          private val appletVersion: String,
                          private val sequence: Int,
                          private val frameworkVersion: String,
                          private val organId: String,
                          private val apiUrl: String,
                          private val startTime: Long,
                          private val desc: String,
                          private val duration: Long,
                          private val startType: String,
                          private val path: String) {
        /**
         * The Void? return type lets this method serve as the function reference that
         * invokeAidlServerApi takes. It always returns null.
         */
        fun send(receiver: IFinAppAidlServer): Void? {
            try {
                // Sequence example: with appInfo.sequence 3, a passed sequence of -1 sends 3,
                // while 0 or 5 is sent unchanged. For apiUrl, a missing finStoreConfig makes the
                // fallback an empty string.
                receiver.reportAppletStart(appletId.orDefault { appInfo.appId },
                    appletVersion.orDefault { appInfo.appVersion },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion, frameworkVersion.orDefault { appInfo.frameworkVersion },
                        organId.orDefault { appInfo.groupId },
                        apiUrl.orDefault { appInfo.finStoreConfig?.apiServer ?: "" },
                        startTime, desc, duration, startType, path)
            } catch (e: Exception) {
                // Any exception from the remote call, such as a failed AIDL transaction, is
                // printed and swallowed, so reporting never throws back into the caller of send.
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * Snapshot of one page-show report, resolved against FinAppInfo the same way as the start
     * call.
     */
    class PageShowCall(private val appInfo: FinAppInfo,
                       private val appletId: String,
                       private val appletVersion: String,
                       private val sequence: Int,
                       private val frameworkVersion: String,
                       private val organId: String,
                       private val apiUrl: String,
                       private val pageId: String,
                       private val pagePath: String,
                       private val timestamp: Long) {
        fun send(receiver: IFinAppAidlServer): Void? {
            try {
                // The shared applet fields are resolved through the same orDefault and
                // negative-sequence rules as AppletStartCall. Page id, path and timestamp are sent
                // as given.
                receiver.reportPageShow(appletId.orDefault { appInfo.appId },
                    appletVersion.orDefault { appInfo.appVersion },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion, frameworkVersion.orDefault { appInfo.frameworkVersion },
                        organId.orDefault { appInfo.groupId },
                        apiUrl.orDefault { appInfo.finStoreConfig?.apiServer ?: "" },
                        pageId, pagePath, timestamp)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * Snapshot of one page-hide report; its fields mirror PageShowCall field for field.
     */
    class PageHideCall(private val appInfo: FinAppInfo,
                       private val appletId: String,
                       private val appletVersion: String,
                       private val sequence: Int,
                       private val frameworkVersion: String,
                       private val organId: String,
                       private val apiUrl: String,
                       private val pageId: String,
                       private val pagePath: String,
                       private val timestamp: Long) {
        fun send(receiver: IFinAppAidlServer): Void? {
            try {
                // Only the receiver method differs from PageShowCall.send; the field resolution is
                // identical.
                receiver.reportPageHide(appletId.orDefault { appInfo.appId },
                    appletVersion.orDefault { appInfo.appVersion },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion, frameworkVersion.orDefault { appInfo.frameworkVersion },
                        organId.orDefault { appInfo.groupId },
                        apiUrl.orDefault { appInfo.finStoreConfig?.apiServer ?: "" },
                        pageId, pagePath, timestamp)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * Snapshot of one failed-start report.
     */
    class AppletStartFailCall(private val appInfo: FinAppInfo,
                              private val appletId: String,
                              private val appletVersion: String,
                              private val sequence: Int,
                              private val frameworkVersion: String,
                              private val organId: String,
                              private val apiUrl: String,
                              private val desc: String,
                              private val timestamp: Long) {
        fun send(receiver: IFinAppAidlServer): Void? {
            try {
                // The description and timestamp are sent unmodified after the shared fields are
                // resolved.
                receiver.reportAppletStartFail(appletId.orDefault { appInfo.appId },
                    appletVersion.orDefault { appInfo.appVersion },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion, frameworkVersion.orDefault { appInfo.frameworkVersion },
                        organId.orDefault { appInfo.groupId },
                        apiUrl.orDefault { appInfo.finStoreConfig?.apiServer ?: "" },
                    desc, timestamp)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * Snapshot of one error report, created by reportAppletError.
     */
    class SandboxCrashCall(private val appInfo: FinAppInfo,
                           private val appletId: String,
                           private val appletVersion: String,
                           private val sequence: Int,
                           private val frameworkVersion: String,
                           private val organId: String,
                           private val apiUrl: String,
                           private val desc: String,
                           private val timestamp: Long) {
        fun send(receiver: IFinAppAidlServer): Void? {
            try {
                // The receiver method is reportAppletError even though the class and API names
                // refer to a sandbox crash.
                receiver.reportAppletError(appletId.orDefault { appInfo.appId },
                    appletVersion.orDefault { appInfo.appVersion },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion, frameworkVersion.orDefault { appInfo.frameworkVersion },
                        organId.orDefault { appInfo.groupId },
                        apiUrl.orDefault { appInfo.finStoreConfig?.apiServer ?: "" },
                    desc, timestamp)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * Snapshot of one close report with its timing values.
     */
    class AppletCloseCall(private val appInfo: FinAppInfo,
                          private val appletId: String,
                          private val appletVersion: String,
                          private val sequence: Int,
                          private val frameworkVersion: String,
                          private val organId: String,
                          private val apiUrl: String,
                          private val startTime: Long,
                          private val stayDuration: Long,
                          private val endTime: Long,
                          private val path: String) {
        fun send(receiver: IFinAppAidlServer): Void? {
            try {
                // Timing values are forwarded as captured; no fallback applies to them.
                receiver.reportAppletClose(appletId.orDefault { appInfo.appId },
                    appletVersion.orDefault { appInfo.appVersion },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion, frameworkVersion.orDefault { appInfo.frameworkVersion },
                        organId.orDefault { appInfo.groupId },
                        apiUrl.orDefault { appInfo.finStoreConfig?.apiServer ?: "" },
                        startTime, stayDuration, endTime, path)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * Snapshot of one access-exception report.
     */
    class AccessExceptionCall(private val appInfo: FinAppInfo,
                              private val appletId: String,
                              private val appletVersion: String,
                              private val sequence: Int,
                              private val frameworkVersion: String,
                              private val organId: String,
                              private val apiUrl: String,
                              private val url: String,
                              private val desc: String,
                              private val timestamp: Long) {
        fun send(receiver: IFinAppAidlServer): Void? {
            try {
                // Unlike the other calls, the appVersion fallback here is wrapped with an elvis to
                // an empty string, so a null appVersion is sent as "".
                receiver.reportAccessException(appletId.orDefault { appInfo.appId },
                    appletVersion.orDefault { appInfo.appVersion ?: "" },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion, frameworkVersion.orDefault { appInfo.frameworkVersion },
                        organId.orDefault { appInfo.groupId },
                        apiUrl.orDefault { appInfo.finStoreConfig?.apiServer ?: "" },
                        url, desc, timestamp)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * Snapshot of one custom event, dispatched under the APM monitor API name.
     */
    class ApmMonitorCall(private val appInfo: FinAppInfo,
                          private val appletId: String,
                          private val appletVersion: String,
                          private val sequence: Int,
                          private val frameworkVersion: String,
                          private val organId: String,
                          private val apiUrl: String,
                          private val eventType: String,
                          private val eventName: String,
                          private val timestamp: Long,
                          private val payload: String) {
        fun send(receiver: IFinAppAidlServer): Void? {
            try {
                // The payload string is passed through without parsing or validation.
                receiver.reportCustomEvent(appletId.orDefault { appInfo.appId },
                    appletVersion.orDefault { appInfo.appVersion },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion, frameworkVersion.orDefault { appInfo.frameworkVersion },
                        organId.orDefault { appInfo.groupId },
                        apiUrl.orDefault { appInfo.finStoreConfig?.apiServer ?: "" },
                        eventType, eventName, timestamp, payload)
            } catch (e: Exception) {
                // As in every call object, a failing remote call loses only this one event and is
                // not retried.
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * Declared without members; nothing in this class refers to it.
     */
    companion object
}
