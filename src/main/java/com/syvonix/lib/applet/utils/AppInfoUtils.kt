package com.syvonix.lib.applet.utils

import android.content.Context

object AppInfoUtils {

    fun getAppName(context: Context): String? = context.applicationInfo.loadLabel(context.packageManager)?.toString()

    fun getAppVersion(context: Context): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: Exception) {
        null
    }
}
