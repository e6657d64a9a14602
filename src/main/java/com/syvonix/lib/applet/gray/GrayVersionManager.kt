/*
 * Builds the list of GrayAppletVersionConfig entries for an applet. Device and runtime entries
 * from a process-wide map come first, followed by entries from FinAppClient.appletHandler.
 * collectDeviceInfo fills the map and should run before the first query; otherwise only netType is
 * present.
 */
package com.syvonix.lib.applet.gray

import android.os.Build

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

internal object GrayVersionManager {

    /**
     * This map is shared state for the whole process, and repeated writes to a key overwrite the
     * earlier value.
     */
    private val extraInfo = mutableMapOf<String, Any>()

    private fun cacheNetType() {
        // This throws if FinAppClient.application has not been set.
        val netType = NetworkUtils.getNetworkType(FinAppClient.application!!)
        // A null or unknown network type leaves any previously cached netType in place.
        if (netType != null && netType != "unknown") {
            extraInfo["netType"] = netType
        }
    }

    /**
     * 采集设备/运行环境等信息
     */
    fun collectDeviceInfo() {
        extraInfo["phoneModels"] = Build.MODEL
        extraInfo["aSysVer"] = Build.VERSION.RELEASE
        extraInfo["aRunTimeVer"] = "2.39.5"

        cacheNetType()
    }

    /**
     *  获取灰度配置：设备/运行环境等信息在前，自定义灰度配置追加在后
     */
    fun getGrayVersionConfigs(appId: String): List<GrayAppletVersionConfig> {
        // The network type is refreshed on every query because it can change between calls.
        cacheNetType()
        val deviceInfoList = extraInfo.map { GrayAppletVersionConfig(it.key, it.value) }.toMutableList()
        // A null result from the handler is treated as an empty list.
        val grayAppletVersionConfigs = FinAppClient.appletHandler.getGrayAppletVersionConfigs(appId).orEmpty()
        deviceInfoList.addAll(grayAppletVersionConfigs)
        FinAppTrace.d("GrayVersionManager", "grayAppletVersionConfigs : $deviceInfoList")
        return deviceInfoList
    }

}
