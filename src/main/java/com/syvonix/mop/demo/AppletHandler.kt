/*
 * Implements the applet SDK's host callbacks for a demo app. Most overrides return null or false,
 * or do nothing. One custom more-menu item is registered, and both the menu handler and
 * shareAppMessage share the applet into a WeChat chat. Each share looks up applet info through
 * FinAppClient, builds a mini-program object from the WeChat origin id and the JSON share data,
 * attaches a scaled bundled image as the thumbnail, and sends it through the WeChat API. The
 * Context given at construction feeds the toasts, the WeChat API and resource loading.
 */
package com.syvonix.mop.demo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Toast

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuType
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import com.google.gson.Gson

import org.json.JSONObject

/**
 * The no-argument constructor is private, so instances come only from the Context constructor.
 */
class AppletHandler private constructor() : IAppletHandler {

    private var mContext: Context? = null

    constructor(context: Context) : this() {
        this.mContext = context
    }

    override fun launchApp(appId: String?): Boolean {
        return false
    }

    override fun getGrayAppletVersionConfigs(appId: String): MutableList<GrayAppletVersionConfig>? {
        return null
    }

    /**
     * A new list is built on each call, whatever the appId.
     */
    override fun getRegisteredMoreMenuItems(appId: String): MutableList<MoreMenuItem>? {
        val menuItems: MutableList<MoreMenuItem> = mutableListOf()
        // This id reaches onRegisteredMoreMenuItemClicked as menuItemId.
        menuItems.add(MoreMenuItem("WXShareAPPFriends", "微信好朋友", MoreMenuType.ON_MINI_PROGRAM))
        return menuItems
    }

    override fun onNavigationBarCloseButtonClicked(appId: String) {
        Toast.makeText(mContext, "点击了小程序 $appId 的导航栏关闭按钮", Toast.LENGTH_SHORT).show()
    }

    /**
     * menuItemId is not checked, so a click on any registered item starts the same WeChat share.
     */
    override fun onRegisteredMoreMenuItemClicked(
        appId: String,
        path: String,
        menuItemId: String,
        appInfo: String?,
        bitmap: Bitmap?,
        callback: IAppletHandler.IAppletCallback
    ) {
        val wechatAppId = "YOUR_WECHAT_APP_ID"
        val api = WXAPIFactory.createWXAPI(mContext, wechatAppId)
        val appletInfo = FinAppClient.appletApiManager.getAppletInfo("YOUR_APPLET_ID")
        // With no applet info, an empty toast is shown and the callback reports failure before any
        // WeChat object is built.
        if (appletInfo == null) {
            Toast.makeText(mContext, "", Toast.LENGTH_LONG).show()
            callback.onFailure()
            return
        }
        val weChatLoginInfo = appletInfo.wechatLoginInfo
        val req = WXMiniProgramObject()
        req.webpageUrl = "http://www.baidu.com/"
        req.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
        // The share targets the mini-program named by the origin id in the applet's WeChat login
        // info.
        req.userName = weChatLoginInfo.getWechatOriginId()
        // appInfo must be JSON with a params object that holds path, title and desc. A null
        // appInfo gives a null result here, so this fails the callback and stops.
        val shareData: ShareData? = Gson().fromJson(appInfo, ShareData::class.java)
        if (shareData == null) {
            callback.onFailure()
            return
        }
        req.path = shareData.params.path
        // Asks WeChat to return a share ticket for the shared message.
        req.withShareTicket = true

        val msg = WXMediaMessage(req)
        msg.title = shareData.params.title
        msg.description = shareData.params.desc
        // The bundled drawable is scaled to 500 by 400 with filtering. The source bitmap is then
        // recycled because only the scaled copy is used afterwards.
        val appletIcon = BitmapFactory.decodeResource(mContext?.resources, R.drawable.gather_share_img)
        val appletThumb = Bitmap.createScaledBitmap(appletIcon, 500, 400, true)
        appletIcon.recycle()
        msg.thumbData = Util.bmpToByteArray(appletThumb, true)

        val sendMessageReq = SendMessageToWX.Req()
        // The transaction is "miniProgram" followed by the current milliseconds, for example
        // "miniProgram1234" at 1234 ms.
        sendMessageReq.transaction = buildTransaction("miniProgram")
        sendMessageReq.message = msg
        // WXSceneSession sends the message to a chat session rather than to moments or favourites.
        sendMessageReq.scene = SendMessageToWX.Req.WXSceneSession

        // On this path the callback is not invoked, and the result of sendReq is not read.
        api.sendReq(sendMessageReq)
    }

    /**
     * A null type gives just the millisecond string; otherwise the type is used as a prefix.
     */
    private fun buildTransaction(type: String?): String? {
        return if (type == null) (System.currentTimeMillis().toString()) else StringBuilder(
            type
        ).append(System.currentTimeMillis().toString()).toString()
    }

    /**
     * Follows the same flow as the menu handler. The given bitmap appears only as text in the
     * failure toast and is not used as the thumbnail.
     */
    override fun shareAppMessage(
        appInfo: String,
        bitmap: Bitmap?,
        callback: IAppletHandler.IAppletCallback
    ) {
        val wechatAppId = "YOUR_WECHAT_APP_ID"
        val api = WXAPIFactory.createWXAPI(mContext, wechatAppId)
        val appletInfo = FinAppClient.appletApiManager.getAppletInfo("YOUR_APPLET_ID")
        if (appletInfo == null) {
            Toast.makeText(mContext, bitmap.toString(), Toast.LENGTH_LONG).show()
            callback.onFailure()
            return
        }
        val weChatLoginInfo = appletInfo.wechatLoginInfo
        val req = WXMiniProgramObject()
        req.webpageUrl = "http://www.baidu.com/"
        req.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
        req.userName = weChatLoginInfo.getWechatOriginId()
        val shareData = Gson().fromJson(appInfo, ShareData::class.java)
        req.path = shareData.params.path
        req.withShareTicket = true

        val msg = WXMediaMessage(req)
        msg.title = shareData.params.title
        msg.description = shareData.params.desc
        val appletIcon = BitmapFactory.decodeResource(mContext?.resources, R.drawable.gather_share_img)
        val appletThumb = Bitmap.createScaledBitmap(appletIcon, 500, 400, true)
        appletIcon.recycle()
        msg.thumbData = Util.bmpToByteArray(appletThumb, true)

        val sendMessageReq = SendMessageToWX.Req()
        sendMessageReq.transaction = buildTransaction("miniProgram")
        sendMessageReq.message = msg
        sendMessageReq.scene = SendMessageToWX.Req.WXSceneSession

        api.sendReq(sendMessageReq)
    }

    /**
     * Left empty, so the callback is never invoked.
     */
    override fun chooseAvatar(iAppletCallback: IAppletHandler.IAppletCallback) {
    }

    override fun getWebViewCookie(s: String): Map<String, String>? {
        return null
    }

    override fun getUserInfo(): MutableMap<String, String>? {
        return null
    }

    override fun contact(jsonObject: JSONObject): Boolean {
        return false
    }

    /**
     * Left empty, so the callback is never invoked.
     */
    override fun getPhoneNumber(iAppletCallback: IAppletHandler.IAppletCallback) {
    }

    /**
     * Left empty, so the callback is never invoked.
     */
    override fun getJSSDKConfig(jsonObject: JSONObject, iAppletCallback: IAppletHandler.IAppletCallback) {
    }

    override fun feedback(bundle: Bundle): Boolean {
        return false
    }
}
