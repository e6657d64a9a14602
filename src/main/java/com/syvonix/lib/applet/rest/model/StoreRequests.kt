package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.net.ApiSignature

/**
 * A signed request body: generateSign signs its own values with the store's secret, and
 * generateSignV2 (for encrypted replies) signs the request uuid too.
 */
abstract class SignedReq {
    var uuid: String? = null
    var timestamp: Long = System.currentTimeMillis() / 1000
    var sign: String? = null

    protected abstract fun signParams(): List<String>

    fun generateSign(sdkSecret: String, cryptType: String) {
        sign = ApiSignature.sign(sdkSecret, cryptType, *(signParams() + "timestamp=$timestamp").toTypedArray())
    }

    fun generateSignV2(sdkSecret: String, cryptType: String) {
        sign = ApiSignature.sign(sdkSecret, cryptType, *(signParams() + "timestamp=$timestamp" + "uuid=$uuid").toTypedArray())
    }
}

class AppletInfoReqExt(val key: String, val value: String?)

/** The applets a managing applet's user may manage (ext: the store and the user). */
class GetUserManageAppletListReq(val appId: String, val ext: List<AppletInfoReqExt>) : SignedReq() {
    override fun signParams() = listOf("appId=$appId")
}

/** The versions of one managed applet. */
class GetAppletVersionListReq(val appId: String, val ext: List<AppletInfoReqExt>) : SignedReq() {
    override fun signParams() = listOf("appId=$appId")
}

/** Resolves an applet from a code id (a QR code's build). */
class AppletInfoReq(
    val apiServer: String,
    val codeId: String,
    val configs: List<GrayAppletVersionConfig>,
    val ext: List<AppletInfoReqExt>,
    val appType: String
) : SignedReq() {
    override fun signParams() = listOf("codeId=$codeId", "appType=$appType")
}

/** Asks for one version (sequence) of an applet, for "review" applets. */
class AppletInfoVersionReq(val appId: String, val version: Int, val userId: String?) : SignedReq() {
    override fun signParams() = listOf("appId=$appId", "version=$version", "userId=$userId")
}

class Exp

/** Asks for the version of an applet that the gray-release rules give this device and host. */
class GrayAppletVersionReq(val appId: String, val configs: List<GrayAppletVersionConfig>, val exp: Exp) : SignedReq() {
    override fun signParams() = listOf("appId=$appId")
}

/** Sends the certificates held for an organisation's domains; the reply holds what changed. */
class DomainCrtReq(val organId: String, val domainCrts: Map<String, ValidateDomainCrtValue>?) : SignedReq() {
    override fun signParams() = listOf("organId=$organId")
}
