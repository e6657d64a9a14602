package com.syvonix.lib.applet.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.syvonix.lib.applet.filestore.StoreManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppProcessManager
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * Starts applets for the host: it hands the applet activity the SDK's config and the applet's
 * info, which fetches, installs and runs the applet from there.
 */
internal class AppletApiManager {

    /** The applet as the host's applet store last saved it, or null before its first start. */
    fun getAppletInfo(appId: String): FinAppInfo? {
        val application = FinAppClient.application ?: return null
        val applet = StoreManager.getInstance(application).getAppletStore().load(appId) ?: return null
        return FinAppInfo(applet.id).apply {
            codeId = applet.codeId
            appType = applet.appletType
            userId = applet.developer
            appTitle = applet.name
            appAvatar = applet.icon
            appDescription = applet.description
            appThumbnail = applet.thumbnail
            appVersion = applet.version
            appVersionDescription = applet.versionDescription
            sequence = applet.sequence
            isGrayVersion = applet.inGrayRelease
            groupId = applet.groupId
            groupName = applet.groupName
            frameworkVersion = applet.frameworkVersion
            md5 = applet.fileMd5
            packages = applet.packages
            wechatLoginInfo = applet.wechatLoginInfo
            appPath = applet.path
        }
    }

    fun startApp(
        context: Context,
        appId: String,
        version: Int? = null,
        startParams: FinAppInfo.StartParams,
        path: String? = null,
        useCache: Boolean,
        isLoadLatestVersion: Boolean,
        callback: FinCallback<*>? = null
    ) {
        val config = FinAppClient.finAppConfig ?: return
        val appInfo = FinAppInfo(appId, config.finStoreConfigs.firstOrNull() ?: FinStoreConfig(), startParams)
        version?.let { appInfo.sequence = it }
        path?.let { startParams.pageURL = it }
        startApplet(context, config, appInfo)
    }

    private fun startApplet(context: Context, config: FinAppConfig, appInfo: FinAppInfo) {
        val gson = Gson()
        val intent = Intent(context, FinAppHomeActivity::class.java)
            .putExtra(FinAppBaseActivity.EXTRA_FIN_APP_CONFIG, gson.toJson(config))
            .putExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO, gson.toJson(appInfo))
            .putExtra(FinAppBaseActivity.EXTRA_SESSION_ID, FinAppProcessManager.sessionId)
            .putExtra(FinAppBaseActivity.EXTRA_IS_SINGLE_TASK, false)
            .putExtra(FinAppBaseActivity.EXTRA_IS_SINGLE_PROCESS, false)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
