package com.syvonix.lib.applet.modules.supervise.model

/** What the applet's "getSuperviseInfo" hands the applet. */
class SuperviseInfo(
    val deviceSystemVersion: String,
    val wechatVersion: String,
    val deviceId: String,
    val androidId: String,
    val iOSUUID: String,
    val oaAccount: String,
    val nickname: String,
    val phoneNumber: String,
    val imei: String,
    val ipAddress: String,
    val wifiName: String,
    val longitude: String,
    val appName: String,
    val appVersion: String,
    val bundleId: String
)
