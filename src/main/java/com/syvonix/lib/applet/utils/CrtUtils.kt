package com.syvonix.lib.applet.utils

import java.security.MessageDigest

/** The SDK's digests: request signatures and the passwords of the store's package zips. */
object CrtUtils {

    /** The MD5 of the text, as lower-case hex. */
    @JvmStatic
    fun digest(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The password of a package zip, from its seed. */
    @JvmStatic
    fun getCrt(seed: String): String = digest(seed)

    /** A certificate's hex text without the spaces and line breaks it may carry. */
    fun normalize(crt: String?): String? = crt?.replace(" ", "")?.replace("\n", "")
}
