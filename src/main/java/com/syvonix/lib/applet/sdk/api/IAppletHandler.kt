package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import android.os.Bundle
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import org.json.JSONObject

/**
 * What the host app answers for its applets: menu items, shares, user data and the like. The host
 * sets its implementation as [com.syvonix.lib.applet.client.FinAppClient.appletHandler].
 */
interface IAppletHandler {

    fun launchApp(appId: String?): Boolean

    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>?

    fun getRegisteredMoreMenuItems(appId: String): List<MoreMenuItem>?

    fun onNavigationBarCloseButtonClicked(appId: String)

    fun onRegisteredMoreMenuItemClicked(
        appId: String,
        path: String,
        menuItemId: String,
        appInfo: String?,
        bitmap: Bitmap?,
        callback: IAppletCallback
    )

    fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: IAppletCallback)

    fun chooseAvatar(iAppletCallback: IAppletCallback)

    fun getWebViewCookie(s: String): Map<String, String>?

    fun getUserInfo(): Map<String, String>?

    fun contact(jsonObject: JSONObject): Boolean

    fun getPhoneNumber(iAppletCallback: IAppletCallback)

    fun getJSSDKConfig(jsonObject: JSONObject, iAppletCallback: IAppletCallback)

    fun feedback(bundle: Bundle): Boolean

    /** How the host answers an applet's request that it handles asynchronously. */
    interface IAppletCallback {

        fun onFailure()
    }
}
