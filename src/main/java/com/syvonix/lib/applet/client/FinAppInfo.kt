package com.syvonix.lib.applet.client

import com.google.gson.JsonElement
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.WechatLoginInfo

/**
 * What the SDK knows of one applet: the host fills in the id and start parameters, the store the
 * rest. It travels to the applet activity as Gson JSON.
 */
class FinAppInfo(
    var appId: String = "",
    var finStoreConfig: FinStoreConfig = FinStoreConfig(),
    var startParams: StartParams? = null
) {
    var codeId: String? = null
    var appType: String? = null
    var userId: String? = null
    var developerStatus = 0
    var appPath: String? = null
    var appAvatar: String? = null
    var appDescription: String? = null
    var appTitle: String? = null
    var appThumbnail: String? = null
    var appVersion: String? = null
    var appVersionDescription: String? = null
    var sequence = 0
    var isGrayVersion = false
    var groupId: String? = null
    var groupName: String? = null
    var info: Map<String, Any>? = null
    var frameworkVersion = ""
    var createdBy: String? = null
    var createdTime = 0L
    var md5: String? = null
    var packages: List<Package>? = null
    var wechatLoginInfo = WechatLoginInfo()
    var appTag: String? = null
    var privacySettingType = 0
    var url: String? = null
    var cryptInfo: String? = null
    var schemes: List<String>? = null
    var appRuntimeDomain: AppRuntimeDomain? = null
    var isFromManager = false
    var startTime = 0L
    var launchTime = 0L
    var grayAppletVersionConfigs: List<GrayAppletVersionConfig>? = null

    /** The applet that opened this one with navigateToMiniProgram, and that it may go back to. */
    var fromAppId: String? = null

    /** Where the applet opens and what it is handed: the page, its query and the referrer. */
    data class StartParams(
        var pageURL: String? = null,
        var launchParams: String? = null,
        var referrerInfo: JsonElement? = null
    ) {
        fun deepCopy() = copy(referrerInfo = referrerInfo?.deepCopy())
    }
}
