package com.syvonix.lib.applet.modules.store

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.feature.license.SDKKey
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.net.api.AppletStoreApiProvider
import com.syvonix.lib.applet.rest.model.LicenseConfig
import java.io.IOException

/**
 * What a store's licence grants the host: the licence config, which the store serves as cipher
 * text for the licence core to open, and whether the store's SDK key turns APM on.
 */
class CommonStore(private val finStoreConfig: FinStoreConfig) {

    /** Asks the store on the calling thread; null when it serves none or the licence core can't open it. */
    fun getLicenseConfig(): LicenseConfig? {
        val cipherText = try {
            AppletStoreApiProvider.getStoreApi().getLicenseConfig(gSon.toJson(finStoreConfig)).execute().body()?.data?.cipherText
        } catch (e: IOException) {
            FinAppTrace.e(TAG, "getLicenseConfig error : ${e.localizedMessage}")
            null
        }
        if (cipherText.isNullOrBlank()) return null
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        var decodeValue = licenseService.decodeKeyBySMx(cipherText, cipherText.length)
        if (decodeValue.isNullOrBlank()) {
            decodeValue = licenseService.decodeKey(cipherText, cipherText.length)
        }
        if (decodeValue.isNullOrBlank()) return null
        return gSon.fromJson(decodeValue, LicenseConfig::class.java)
    }

    fun isEnabled() = SDKKey.parseSDKKey(finStoreConfig.sdkKey)?.apmFlag == true

    companion object {
        private const val TAG = "CommonStore"
    }
}
