/*
 * Builds a comma-joined string from an event name plus optional parts and returns the license
 * service's message digest of it.
 */
package com.syvonix.lib.applet.license.digest

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.sdkcore.client.IFinoLicenseService
import org.json.JSONObject

object LicenseDigest {

    /**
     * Fetched from the core client on the first digest call, not when the object loads.
     */
    private val service: IFinoLicenseService by lazy {
        FinoChatSDKCoreClient.getInstance().finoLicenseService()
    }

    private fun digest(content: String): String {
        return service.messageDigest(content)
    }

    fun signEventWithExtra(
        event: String,
        extra: String?,
        redundantParam: String?
    ): String {
        val builder = StringBuilder()
        builder.append(event)
        extra?.let {
            // Only the JSON object's keys are joined, not their values, and extra that is not a
            // JSON object makes the constructor throw; with keys a then b and redundantParam x,
            // event open gives open,a,b,x.
            JSONObject(it).keys().forEach { key ->
                builder.append(",")
                builder.append(key)
            }
        }
        redundantParam?.let {
            builder.append(",")
            builder.append(it)
        }
        return digest(builder.toString())
    }

    fun signEventWithHash(event: String, hash: Any?): String {
        val builder = StringBuilder()
        builder.append(event)
        hash?.let {
            builder.append(",")
            // The hash code is joined rather than the value itself, so event e with hash "ab"
            // gives e,3105.
            builder.append(it.hashCode())
        }
        return digest(builder.toString())
    }

    fun signEventWithCode(event: String, extra: String?, code: Int): String {
        return signEventWithCodes(event, extra, intArrayOf(code))
    }

    fun signEventWithCodes(event: String, extra: String?, codes: IntArray?): String {
        val builder = StringBuilder()
        builder.append(event)
        extra?.let {
            JSONObject(it).keys().forEach { key ->
                builder.append(",")
                builder.append(key)
            }
        }
        codes?.forEach {
            builder.append(",")
            // Each code is cut to 16 bits, so 70000 is joined as 4464.
            builder.append(it.toShort())
        }
        return digest(builder.toString())
    }

}
