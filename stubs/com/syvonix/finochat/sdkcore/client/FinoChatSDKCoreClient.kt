/*
 * Stand-in for the maker's licence core library, which is not served: the client that hands out
 * its licence service. See IFinoLicenseService.
 */
package com.syvonix.finochat.sdkcore.client

import android.util.Base64
import org.bouncycastle.crypto.digests.SM3Digest

class FinoChatSDKCoreClient private constructor() {

    private val licenseService = object : IFinoLicenseService {

        override val sdkKey: Map<String, String> = emptyMap()

        override val sdkKeyBySMx: Map<String, String> = emptyMap()

        override fun messageDigest(content: String): String {
            val input = content.toByteArray(Charsets.UTF_8)
            val digest = SM3Digest()
            digest.update(input, 0, input.size)
            val output = ByteArray(digest.digestSize)
            digest.doFinal(output, 0)
            return output.joinToString("") { "%02x".format(it) }
        }

        /** Content at rest is kept as Base64 of its UTF-8 bytes, one line per call. */
        override fun encodeSMContent(content: String, length: Int): String =
            Base64.encodeToString(content.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        override fun decodeSMContent(content: String, length: Int): String =
            String(Base64.decode(content, Base64.NO_WRAP), Charsets.UTF_8)

        override fun decodeKey(content: String, length: Int): String? = null

        override fun decodeKeyBySMx(content: String, length: Int): String? = null
    }

    fun finoLicenseService(): IFinoLicenseService = licenseService

    companion object {

        private val instance = FinoChatSDKCoreClient()

        @JvmStatic
        fun getInstance() = instance
    }
}
