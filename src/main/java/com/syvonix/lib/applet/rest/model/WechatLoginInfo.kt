package com.syvonix.lib.applet.rest.model

/** The WeChat mini-program an applet is bound to, as the store gives it. */
class WechatLoginInfo(private val wechatOriginId: String? = null) {

    fun getWechatOriginId(): String? = wechatOriginId
}
