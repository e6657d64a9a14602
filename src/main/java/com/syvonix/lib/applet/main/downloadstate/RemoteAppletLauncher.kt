/*
 * Looks up applet info from the server by code before launching. onCreate runs the base setup and
 * then fetchAppletInfo, which checks the network, resolves an app id and calls fetchAppletByCode.
 * Its success callback copies the returned FinApplet into finAppInfo and stores it. It then
 * fetches the framework and either downloads the package or launches directly. Domain certificates
 * for the applet's group are fetched or cleared in the same callback, and finAppInfo and the
 * FinApplet are both changed across these nested callbacks.
 */
package com.syvonix.lib.applet.main.downloadstate

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.callback.AppletEventCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import java.io.File

internal class RemoteAppletLauncher(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    finAppletEventCallback: AppletEventCallback
) : AppletHomeController(activity, appInfo, finAppletEventCallback) {

    private fun fetchAppletInfo() {
        if (!NetworkUtils.isNetworkConnected(activity)) {
            val titleHint = activity.getString(R.string.fin_applet_network_is_not_connected)
            val contentHint =
                activity.getString(R.string.fin_applet_check_network_then_start_applet)
            showDialog(titleHint, MimeTypeUtils.fillAppletText(contentHint, finAppConfig.appletText))
            return
        }
        // Null ids become empty strings; appId keeps the caller's value even after
        // finAppInfo.appId is overwritten below.
        val appId = finAppInfo.appId ?: ""
        val codeId = finAppInfo.codeId ?: ""
        var myAppId = MimeTypeUtils.orDefault(appId, codeId)
        finAppInfo.appId = myAppId
        val appType = finAppInfo.appType ?: ""
        val storeConfig = finAppInfo.finStoreConfig
        val cryptInfo = finAppInfo.cryptInfo ?: ""

        // Events mark each stage: get_applet_info first, then download_applet, which reports the
        // package size in bytes when it finishes.
        finAppletEventCallback.onEvent("get_applet_info_start", true)
        finAppInfoManager.fetchAppletByCode(codeId, appType, cryptInfo, null,
            { finApplet ->
                finAppletEventCallback.onEvent("get_applet_info_done", true)
                // A blank id from the server is replaced by the locally resolved one, and that id
                // is then used for everything that follows.
                if (finApplet.id.isNullOrBlank())
                    finApplet.id = myAppId
                myAppId = finApplet.id
                finAppInfo.appId = myAppId
                finAppInfo.codeId = MimeTypeUtils.orDefault(finApplet.codeId, codeId)
                finAppInfo.userId = finApplet.developer
                finAppInfo.developerStatus = finApplet.developerStatus
                finAppInfo.appAvatar = finApplet.icon
                finAppInfo.appDescription = finApplet.description
                finAppInfo.appTitle = finApplet.name
                finAppInfo.appThumbnail = finApplet.thumbnail
                finAppInfo.appVersion = finApplet.version
                finAppInfo.appVersionDescription = finApplet.versionDescription
                finAppInfo.sequence = finApplet.sequence
                finAppInfo.isGrayVersion = finApplet.inGrayRelease
                finAppInfo.groupId = finApplet.groupId
                finAppInfo.groupName = finApplet.groupName
                finAppInfo.info = finApplet.info
                finAppInfo.frameworkVersion = finApplet.frameworkVersion
                finAppInfo.createdBy = finApplet.createdBy
                finAppInfo.createdTime = finApplet.createdTime
                finAppInfo.md5 = finApplet.fileMd5
                finAppInfo.packages = finApplet.packages
                finAppInfo.wechatLoginInfo = finApplet.wechatLoginInfo
                finAppInfo.appTag = finApplet.appTag
                finAppInfo.privacySettingType = finApplet.privacySettingType
                finAppInfo.appRuntimeDomain = finApplet.appRuntimeDomain

                // The resolved id is recorded against codeId only when the caller gave no appId,
                // that is null or blank.
                if (appId.isBlank()) {
                    updateAppletId(codeId, myAppId)
                }

                updateAppInfo(finAppInfo)

                // A framework failure is shown through showDialog, with the message as both title
                // and body.
                frameworkManager.fetchFramework(finApplet, true, {
                    finAppInfo.frameworkVersion = it.version
                    finApplet.frameworkVersion = it.version
                    // A null or empty packages list means the full package is downloaded;
                    // otherwise the applet is saved and launched at once, without updateAppInfo
                    // being called a second time.
                    val verifyPackageExists = finAppInfo.packages.isNullOrEmpty()
                    if (verifyPackageExists) {
                        finAppletEventCallback.onEvent("download_applet_start", true)
                        appletDownloader.downloadApplet(finApplet, object : FinCallback<File> {
                            override fun onSuccess(data: File) {
                                finAppletEventCallback.onEvent(
                                    "download_applet_done",
                                    true,
                                    mapOf("packageSize" to data.length())
                                )
                                finApplet.path = data.absolutePath
                                // The release record is saved after path is set, so it holds the
                                // downloaded file's location.
                                saveReleaseApplet(finApplet)
                                finAppInfo.appPath = finApplet.path
                                updateAppInfo(finAppInfo)
                                onFinAppInfoLoaded(finAppInfo)
                                launchApplet(finApplet)
                            }

                            override fun onError(code: Int, error: String) {
                                showErrorDialog(error, error)
                            }

                            override fun onProgress(code: Int, error: String) {
                            }
                        })
                    } else {
                        saveReleaseApplet(finApplet)
                        onFinAppInfoLoaded(finAppInfo)
                        launchApplet(finApplet)
                    }
                }, {
                    showDialog(it, it)
                })

                // This runs right after fetchFramework is called, whatever its outcome; isNeedCrt
                // decides whether certificates for the group are fetched or cleared, and a null
                // groupId is passed as empty.
                if (finApplet.isNeedCrt) {
                    getDomainCrts(finApplet.groupId.orEmpty())
                } else {
                    clearDomainCrts(finApplet.groupId.orEmpty())
                }
            },
            {
                // Lookup errors supply their own title and message, both resolved with the
                // activity.
                showDialog(it.getErrorTitle(activity), it.getErrorMsg(activity))
            })
    }

    /**
     * The base onCreate runs before fetchAppletInfo begins the lookup.
     */
    override fun onCreate() {
        super.onCreate()
        fetchAppletInfo()

    }

    companion object {

    }
}
