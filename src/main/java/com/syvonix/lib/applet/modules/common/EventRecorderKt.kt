package com.syvonix.lib.applet.modules.common

import com.syvonix.lib.applet.client.FinAppTrace

/** Records the failures of a store request or download for the applet they concern. */
class FailureRecorder {

    fun record(
        appletId: String, appletVersion: String, sequence: Int, inGrayRelease: Boolean, frameworkVersion: String,
        groupId: String, apiServer: String, url: String, message: String?, startTime: Long
    ) {
        FinAppTrace.e("EventRecorder", "failure of $appletId $appletVersion ($sequence, gray $inGrayRelease, framework " +
            "$frameworkVersion, organ $groupId) at $apiServer $url: $message, $startTime")
    }

    /** An applet's own monitoring event (reportApmMonitor). */
    fun reportCustomEvent(
        appletId: String, appletVersion: String, sequence: Int, inGrayRelease: Boolean, frameworkVersion: String,
        groupId: String, apiServer: String, eventType: String, eventName: String, timestamp: Long, payload: String
    ) {
        FinAppTrace.d("EventRecorder", "custom event $eventType $eventName of $appletId $appletVersion ($sequence, " +
            "gray $inGrayRelease, framework $frameworkVersion, organ $groupId) at $apiServer, $timestamp: $payload")
    }
}

val eventRecorder = FailureRecorder()
