/*
 * Stand-in for the maker's licence core library, which is not served: only the members the SDK
 * calls. Digests and the storage codec do real work; licence and key decoding always refuse.
 */
package com.syvonix.finochat.sdkcore.client

interface IFinoLicenseService {

    /** The SDK's own keys, by "key" and "secret"; this stand-in holds none. */
    val sdkKey: Map<String, String>

    val sdkKeyBySMx: Map<String, String>

    /** The SM3 digest of the content, as lower-case hex. */
    fun messageDigest(content: String): String

    fun encodeSMContent(content: String, length: Int): String

    fun decodeSMContent(content: String, length: Int): String

    /** Decodes a licence key or a licensed reply; this stand-in always refuses with null. */
    fun decodeKey(content: String, length: Int): String?

    fun decodeKeyBySMx(content: String, length: Int): String?
}
