package com.syvonix.lib.applet.modules.report.model

/** The host app and the SDK version it runs. */
data class CommonAppInfo(val appVersion: String, val sdkVersion: String)

data class CommonDeviceInfo(val deviceId: String, val model: String, val os: String, val systemVersion: String)

/** Where the report goes: the scheme and host of the licence's common APM URL. */
data class EnvInfo(val domain: String)

/** One common APM report: the host app, its device and where it reports to. */
data class CommonReportRecord(val app_info: CommonAppInfo, val device_info: CommonDeviceInfo, val env_info: EnvInfo)
