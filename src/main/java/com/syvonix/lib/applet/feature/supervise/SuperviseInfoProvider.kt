/*
 * Builds a fresh SuperviseInfo snapshot of device and app identifiers on each call. DeviceManager,
 * NetworkUtils and AppInfoUtils supply the values it can look up. Nullable lookups fall back
 * through ?:, and several fields are fixed blanks: WeChat version, iOS UUID, account, nickname,
 * phone number, Wi-Fi name and longitude.
 */
package com.syvonix.lib.applet.feature.supervise

import android.content.Context

import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo
import com.syvonix.lib.applet.utils.AppInfoUtils

class SuperviseInfoProvider(private val context: Context) {

    fun getSuperviseInfo(): SuperviseInfo {
        val deviceManager = DeviceManager(context)
        val bundleId = context.packageName
        val wechatVersion = ""
        val deviceSystemVersion = getAndroidSystemVersion()
        val deviceId = deviceManager.getDeviceId() ?: ""
        // androidId and imei are passed on as DeviceManager returns them, with no ?: fallback like
        // the one deviceId has.
        val androidId = deviceManager.getAndroidId()
        val iOSUUID = ""
        val oaAccount = ""
        val nickname = ""
        val phoneNumber = ""
        val imei = deviceManager.getImei()
        val ipAddress = NetworkUtils.getIpAddress() ?: ""
        val wifiName = ""
        val longitude = ""
        val appName = AppInfoUtils.getAppName(context) ?: ""
        val appVersion = AppInfoUtils.getAppVersion(context) ?: ""

        // The arguments are positional, so their order must follow SuperviseInfo's constructor
        // parameters. Note that deviceSystemVersion comes before wechatVersion here, and bundleId
        // goes last.
        return SuperviseInfo(
            deviceSystemVersion,
            wechatVersion,
            deviceId,
            androidId,
            iOSUUID,
            oaAccount,
            nickname,
            phoneNumber,
            imei,
            ipAddress,
            wifiName,
            longitude,
            appName,
            appVersion,
            bundleId
        )
    }
}
