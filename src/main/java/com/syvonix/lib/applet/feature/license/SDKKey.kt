/*
 * Turns an SDK key string into a typed record of version, bundle ID and up to three optional
 * flags, and answers license-type questions from the last flag. parseSDKKey asks the core client's
 * license service to decode the key, first with decodeKeyBySMx and then with decodeKey if that
 * yields nothing. The decoded text is split on "&" and read by position. Equality and hashing
 * cover all five fields, so two keys parsed from the same decoded text compare equal.
 */
package com.syvonix.lib.applet.feature.license

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppTrace

internal class SDKKey(private val version: Int?,
                      private val bundleID: String?,
                      val apmFlag: Boolean?,
                      private val offlineFlag: Boolean?,
                      private val licenseConfigFlag: Int?) {

    companion object {
        /**
         * Returns null for blank input, for a blank result from both decoders, or for fewer than
         * two fields. For example, the decoded text "3&com.app&1" gives version 3, bundleID
         * "com.app", apmFlag true, and null for offlineFlag and licenseConfigFlag. A non-numeric
         * first field, or a non-numeric fifth field, makes toInt throw instead of returning null.
         */
        fun parseSDKKey(sdkKey: String?): SDKKey? {
            if (sdkKey.isNullOrBlank()) return null

            val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
            var result = licenseService.decodeKeyBySMx(sdkKey, sdkKey.length)
            if (result.isNullOrBlank()) {
                result = licenseService.decodeKey(sdkKey, sdkKey.length)
            }
            if (result.isNullOrBlank()) return null
            val splits = result.split("&")
            if (splits.isNullOrEmpty()) return null
            val splitsSize = splits.size
            if (splitsSize < 2) return null

            // A flag field counts as true only when it is exactly "1"; any other text gives false.
            val key = SDKKey(
                    version = splits[0].toInt(),
                    bundleID = splits[1],
                    apmFlag = if (splitsSize > 2) splits[2] == "1" else null,
                    offlineFlag = if (splitsSize > 3) splits[3] == "1" else null,
                    licenseConfigFlag = if (splitsSize > 4) splits[4].toInt() else null
            )
            FinAppTrace.d("SDKKey", "toSDKKey : $key")
            return key
        }
    }

    /**
     * Gives false for a null flag and for every value except 2.
     */
    fun isLicenseTypeTwo(): Boolean {
        return licenseConfigFlag != null && licenseConfigFlag == 2
    }

    /**
     * True for flag values 1 and 2 only; null or any other number gives false.
     */
    fun isLicenseTypeOneOrTwo(): Boolean {
        return (licenseConfigFlag != null && licenseConfigFlag == 1) ||
                (licenseConfigFlag != null && licenseConfigFlag == 2)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SDKKey) return false
        if (version != other.version) return false
        if (bundleID != other.bundleID) return false
        if (apmFlag != other.apmFlag) return false
        if (offlineFlag != other.offlineFlag) return false
        if (licenseConfigFlag != other.licenseConfigFlag) return false
        return true
    }

    /**
     * Folds the same five fields that equals compares, multiplying by 31 at each step and counting
     * null as 0, so equal keys always hash equally.
     */
    override fun hashCode(): Int {
        var result = version?.hashCode() ?: 0
        result = 31 * result + (bundleID?.hashCode() ?: 0)
        result = 31 * result + (apmFlag?.hashCode() ?: 0)
        result = 31 * result + (offlineFlag?.hashCode() ?: 0)
        result = 31 * result + (licenseConfigFlag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SDKKey(version=$version, bundleID=$bundleID, apmFlag=$apmFlag, " +
                "offlineFlag=$offlineFlag, getLicenseConfigFlag=$licenseConfigFlag)"
    }

}
