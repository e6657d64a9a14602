/*
 * Builds a request signature: the parameters are joined with "&", the SDK secret is appended
 * unless a secret entry is already present, and the string is digested by the license service for
 * crypt type "SM" or by CrtUtils otherwise, then upper-cased.
 */
package com.syvonix.lib.applet.net

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.CrtUtils

import java.util.Locale

object ApiSignature {

    fun signWithConfigJson(finAppStoreConfigJson: String, vararg params: String): String {
        val finAppStoreConfig = gSon.fromJson(finAppStoreConfigJson, FinStoreConfig::class.java)
        return sign(finAppStoreConfig.sdkSecret, finAppStoreConfig.cryptType, *params)
    }

    fun sign(
        sdkSecret: String,
        encryptionType: String,
        vararg params: String
    ): String {
        // Example: params "a=1" and "b=2" with secret s give "a=1&b=2&secret=s"; a caller that
        // already passed a "&secret=" entry keeps its own.
        var paramStr = params.joinToString(separator = "&")
        if (!paramStr.contains("&secret=")) {
            paramStr = paramStr + "&secret=" + sdkSecret
        }
        val sign = when (encryptionType) {
            "SM" -> {
                FinoChatSDKCoreClient.getInstance().finoLicenseService().messageDigest(paramStr)
            }
            else -> {
                CrtUtils.digest(paramStr)
            }
        }
        return sign.uppercase(Locale.getDefault())
    }
}
