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
}

val eventRecorder = FailureRecorder()
