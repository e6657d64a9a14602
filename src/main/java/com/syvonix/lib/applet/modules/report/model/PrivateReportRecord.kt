package com.syvonix.lib.applet.modules.report.model

/** The host app that reports. */
data class AppInfo(
    val appName: String,
    val appVersion: String,
    val appSignature: String,
    val sdkKey: String,
    val sdkVersion: String,
    val fingerprint: String?
)

data class DeviceInfo(
    val deviceId: String,
    val os: String,
    val systemVersion: String,
    val brand: String,
    val model: String,
    val windowSize: String
)

/** One private APM report: who sends it, and its events. */
data class PrivateReportRecord(
    val app: AppInfo,
    val device: DeviceInfo,
    val events: List<Event<*>>,
    val timestamp: Long,
    val extendInfo: Map<String, Any>
)
