package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo

/** Tells applets the host hands in itself from those a store serves. */
object AppTypeChecker {

    /** The type of an applet the host started from its own files. */
    const val APP_TYPE_LOCAL = "local"

    /** The type of an applet shipped in the host app's assets. */
    const val APP_TYPE_LOCAL_ASSETS = "localAssets"

    fun isLocalApplet(appInfo: FinAppInfo) =
        appInfo.appType == APP_TYPE_LOCAL || isLocalAssetsApplet(appInfo)

    fun isLocalAssetsApplet(appInfo: FinAppInfo) = appInfo.appType == APP_TYPE_LOCAL_ASSETS
}
