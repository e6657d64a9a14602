package com.syvonix.lib.applet.modules.common

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.report.AppletEventReporter
import com.syvonix.lib.applet.report.EventRecorder
import com.syvonix.lib.applet.report.EventReporter

/** The host's recorder: it stores the events and hands them to the reporters registered on it. */
internal var hostEventRecorder = EventRecorder()

private val appletEventReporter = AppletEventReporter()

/**
 * Where the SDK records an applet's events: in the host's process its recorder; in an applet's own
 * process the reporter that sends them to the host's recorder over IPC.
 */
val eventRecorder: EventReporter
    get() {
        val application = FinAppClient.application ?: return hostEventRecorder
        val process = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() else currentProcessName(application)
        return if (process == application.packageName) hostEventRecorder else appletEventReporter
    }

private fun currentProcessName(application: Application): String {
    val pid = android.os.Process.myPid()
    val manager = application.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    return manager?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName ?: application.packageName
}
