/*
 * Reads facts about the host app from the package manager: its label, its version name, and the
 * hex MD5 of its first signing certificate. The two package lookups return null instead of
 * throwing when they fail.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

object AppInfoUtils {

    fun getAppName(context: Context): String? = context.applicationInfo.loadLabel(context.packageManager)?.toString()

    /** The MD5 of the app's first signing certificate, in hex. */
    @Suppress("DEPRECATION")
    fun getAppSignature(context: Context): String? = try {
        // Each digest byte is formatted as two hex digits (0x0a gives 0a), so the 16-byte MD5
        // always becomes 32 characters.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            ?.firstOrNull()?.toByteArray()?.let { cert ->
                MessageDigest.getInstance("MD5").digest(cert).joinToString("") { "%02x".format(it) }
            }
    } catch (e: Exception) {
        null
    }

    fun getAppVersion(context: Context): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: Exception) {
        null
    }
}
