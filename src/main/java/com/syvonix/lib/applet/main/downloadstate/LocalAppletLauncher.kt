/*
 * Starts an applet from the details already held in the caller's FinAppInfo, without a server
 * lookup for applet info. onCreate runs the base setup and then loadLocalApplet. That method
 * copies FinAppInfo into a fresh FinApplet and fetches the framework. It then either downloads the
 * package or goes straight to launch. Both the FinAppInfo and the FinApplet are updated inside the
 * callbacks, so the launch sees the resolved framework version and any downloaded package path.
 */
package com.syvonix.lib.applet.main.downloadstate

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.callback.AppletEventCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import java.io.File

internal class LocalAppletLauncher(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    finAppletEventCallback: AppletEventCallback
) : AppletHomeController(activity, appInfo, finAppletEventCallback) {

    /**
     * When there is no network it returns early with a dialog, so no fetch or download starts; the
     * dialog body has the configured applet text filled in.
     */
    private fun loadLocalApplet() {
        if (!NetworkUtils.isNetworkConnected(activity)) {
            val titleHint = activity.getString(R.string.fin_applet_network_is_not_connected)
            val contentHint =
                activity.getString(R.string.fin_applet_check_network_then_start_applet)
            showDialog(titleHint, MimeTypeUtils.fillAppletText(contentHint, finAppConfig.appletText))
            return
        }

        // The FinApplet mirrors appInfo field by field; any field not copied here stays as
        // FinApplet() creates it.
        val first = FinApplet()

        first.id = appInfo.appId
        first.codeId = appInfo.codeId
        first.name = appInfo.appTitle
        first.appletType = appInfo.appType
        first.developer = appInfo.userId
        first.developerStatus = appInfo.developerStatus
        first.icon = appInfo.appAvatar
        first.description = appInfo.appDescription
        first.thumbnail = appInfo.appThumbnail
        first.version = appInfo.appVersion
        first.versionDescription = appInfo.appVersionDescription
        first.sequence = appInfo.sequence
        first.inGrayRelease = appInfo.isGrayVersion
        first.groupId = appInfo.groupId
        first.groupName = appInfo.groupName
        first.info = appInfo.info
        first.frameworkVersion = appInfo.frameworkVersion
        first.url = appInfo.url
        first.createdBy = appInfo.createdBy
        first.createdTime = appInfo.createdTime
        first.fileMd5 = appInfo.md5
        first.packages = appInfo.packages
        first.wechatLoginInfo = appInfo.wechatLoginInfo
        first.appTag = appInfo.appTag
        first.privacySettingType = appInfo.privacySettingType

        val appId = first.id

        // On success the framework version is written to both appInfo and first before launch; on
        // failure the message is used as both dialog title and body.
        frameworkManager.fetchFramework(first, true, {
            appInfo.frameworkVersion = it.version
            first.frameworkVersion = it.version
            // This is true only when no sub-packages are listed, so packages of null or [] leads
            // to a full package download, while a list with one or more entries skips the download
            // and launches at once.
            val verifyPackageExists = appInfo.packages.isNullOrEmpty()
            if (verifyPackageExists) {
                finAppletEventCallback.onEvent("download_applet_start", true)
                appletDownloader.downloadApplet(first, object : FinCallback<File> {
                    override fun onSuccess(data: File) {
                        finAppletEventCallback.onEvent(
                            "download_applet_done",
                            true,
                            mapOf("packageSize" to data.length())
                        )
                        // The downloaded file's absolute path becomes the applet path, and appInfo
                        // is updated and reported before launchApplet runs.
                        first.path = data.absolutePath
                        appInfo.appPath = first.path
                        updateAppInfo(appInfo)
                        onFinAppInfoLoaded(appInfo)
                        launchApplet(first)
                    }

                    // A download failure reuses the error text as both dialog title and message.
                    override fun onError(code: Int, error: String) {
                        showErrorDialog(error, error)
                    }

                    override fun onProgress(code: Int, error: String) {
                    }
                })
            } else {
                updateAppInfo(appInfo)
                onFinAppInfoLoaded(appInfo)
                launchApplet(first)
            }
        }, {
            showErrorDialog(it, it)
        })
    }

    /**
     * The base onCreate runs before loadLocalApplet starts any network work.
     */
    override fun onCreate() {
        super.onCreate()
        loadLocalApplet()
    }

    companion object {

    }
}
