/*
 * Fetches an applet's version info from the network, resolves its framework info and downloads its
 * package, then saves the result and launches the applet. The work is registered as three tasks on
 * one ParallelGetter. The applet info task fills appInfo from the server record. The framework and
 * download tasks are typed on the FinApplet. The listener passed to start receives the applet,
 * framework info and download stats together, and it alone saves and launches. Any failure ends in
 * a dialog rather than a launch, and the network check comes first, so no task or event starts
 * while offline.
 */
package com.syvonix.lib.applet.main.downloadstate

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.callback.AppletEventCallback
import com.syvonix.lib.applet.main.load.ParallelGetter
import com.syvonix.lib.applet.main.load.ValueHolder
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import java.io.File

internal class NormalDownloadState(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    finAppletEventCallback: AppletEventCallback
) : AppletHomeController(activity, appInfo, finAppletEventCallback) {

    companion object {
        private const val TAG = "NormalDownloadState"
    }

    /**
     * The base setup runs before the fetch, since the fetch uses inherited members such as
     * finAppInfoManager and appletDownloader.
     */
    override fun onCreate() {
        super.onCreate()
        fetchAppletAndDownload()
    }

    /**
     * When offline, this shows the dialog and returns before any ParallelGetter is built, so no
     * get_applet_info_start event is reported.
     */
    private fun fetchAppletAndDownload() {

        //离线
        if (!NetworkUtils.isNetworkConnected(activity)) {
            val title = activity.getString(R.string.fin_applet_network_is_not_connected)
            val defMessageStr = activity.getString(R.string.fin_applet_check_network_then_start_applet)
            // The network hint text is filled with finAppConfig.appletText before it is shown.
            val message = MimeTypeUtils.fillAppletText(defMessageStr, finAppConfig.appletText)

            showDialog(title, message)
            return
        }

        // These are read into locals before any task runs. The request therefore uses the original
        // appId and sequence even after onSuccess overwrites those fields on appInfo. A null appId
        // or appType is sent as an empty string.
        val appId = appInfo.appId.orEmpty()
        val appType = appInfo.appType.orEmpty()
        val sequence = appInfo.sequence
        val finStoreConfig = appInfo.finStoreConfig
        val grayAppletVersionConfigs = appInfo.grayAppletVersionConfigs

        ParallelGetter()
            .setAppletInfoTask(object : ParallelGetter.Task<Unit, FinApplet, ApiError>() {

                override fun perform(params: Unit): ValueHolder<FinApplet, ApiError> {
                    finAppletEventCallback.onEvent(
                        "get_applet_info_start",
                        true
                    )
                    // localApplet is passed as null and the current sequence comes from appInfo.
                    // The manager's ValueHolder is returned unchanged for ParallelGetter to route
                    // to onSuccess or onError.
                    return finAppInfoManager.loadAppletVersion(
                        appId = appId,
                        appType = appType,
                        currentVersion = sequence,
                        localApplet = null,
                        grayAppletVersionConfigs = grayAppletVersionConfigs
                    )
                }

                override fun onSuccess(result: FinApplet) {
                    FinAppTrace.d(TAG, "setPreGetAppletInfoTask onSuccess ")
                    finAppletEventCallback.onEvent("get_applet_info_done", true)
                    appInfo.apply {
                        // The appId argument here is the captured original id, not result.id.
                        this.appId = MimeTypeUtils.orDefault(result.id, appId)
                        this.codeId = result.codeId
                        this.userId = result.developer
                        this.developerStatus = result.developerStatus
                        this.appAvatar = result.icon
                        this.appDescription = result.description
                        this.appTitle = result.name
                        this.appThumbnail = result.thumbnail
                        this.appVersion = result.version
                        this.appVersionDescription = result.versionDescription
                        this.sequence = result.sequence
                        this.isGrayVersion = result.inGrayRelease
                        this.groupId = result.groupId
                        this.groupName = result.groupName
                        this.info = result.info
                        // This value is later replaced by the framework task and by the final
                        // listener with the resolved framework version.
                        this.frameworkVersion = result.frameworkVersion
                        this.createdBy = result.createdBy
                        this.createdTime = result.createdTime
                        this.md5 = result.fileMd5
                        this.packages = result.packages
                        this.wechatLoginInfo = result.wechatLoginInfo
                        this.appTag = result.appTag
                        this.privacySettingType = result.privacySettingType
                        this.appRuntimeDomain = result.appRuntimeDomain
                    }
                    // Called only after every field above is copied, so it sees the complete
                    // record.
                    updateAppInfo(appInfo)

                    val isNeedCrt = result.isNeedCrt
                    val groupId = result.groupId
                    // isNeedCrt selects between fetching and clearing the domain certificates for
                    // the group. A null groupId is passed as an empty string in both branches.
                    if (isNeedCrt) {
                        getDomainCrts(groupId.orEmpty())
                    } else {
                        clearDomainCrts(groupId.orEmpty())
                    }
                }

                override fun onError(error: ApiError) {
                    showDialog(error.getErrorTitle(activity), error.getErrorMsg(activity))
                }

            })
            .setFrameworkTask(object : ParallelGetter.Task<FinApplet, FrameworkInfo, ApiError>() {

                override fun perform(
                    params: FinApplet
                ): ValueHolder<FrameworkInfo, ApiError> {
                    // The FinApplet given to perform is handed to the framework manager with true
                    // as the second argument.
                    return frameworkManagerSync.getFrameworkInfo(params, true)
                }

                override fun onSuccess(result: FrameworkInfo) {
                    appInfo.frameworkVersion = result.version
                }

                override fun onError(error: ApiError) {
                    showDialog(error.getErrorTitle(activity), error.getErrorMsg(activity))
                }

            })
            .setDownloadAppletTask(object : ParallelGetter.DownloadAppletTask() {

                override fun download(params: FinApplet): ValueHolder<File, ApiError> {
                    // The start event is reported before the synchronous download so that it
                    // precedes the done event.
                    finAppletEventCallback.onEvent(
                        "download_applet_start",
                        true
                    )
                    return appletDownloader.downloadAppletSync(params)
                }

                override fun onSuccess(stats: ParallelGetter.AppletStats) {
                    // packageSize is the file length in bytes, or null when stats carries no file;
                    // the event map then holds a null value.
                    val packageSize = stats.file?.length()
                    finAppletEventCallback.onEvent(
                        "download_applet_done",
                        true,
                        mapOf("packageSize" to packageSize)
                    )
                }

                override fun onDownloaded(
                    params: FinApplet,
                    success: Boolean,
                    error: ApiError?
                ) {
                    // Only failed downloads show a dialog. With a null error, the title and
                    // message both become empty strings.
                    if (!success) {
                        showErrorDialog(
                            error?.getErrorTitle(activity).orEmpty(),
                            error?.getErrorMsg(activity).orEmpty()
                        )
                    }
                }

                override fun onError(error: ApiError) {
                    // Only traced. The user-facing dialog for this failure comes from onDownloaded
                    // or from the listener's onDownloadError.
                    FinAppTrace.d(TAG, "ParallelGetter.DownloadAppletTask onFailure $error")
                }

            })
            .start(object : ParallelGetter.Listener {

                override fun onSuccess(
                    applet: FinApplet,
                    frameworkInfo: FrameworkInfo,
                    stats: ParallelGetter.AppletStats
                ) {
                    // Both the app info and the saved applet take the resolved framework version,
                    // so the persisted record matches what is launched.
                    appInfo.frameworkVersion = frameworkInfo.version
                    applet.frameworkVersion = frameworkInfo.version
                    // The path is set only when a file exists. With no file, applet.path and
                    // appInfo.appPath keep their earlier values.
                    stats.file?.let {
                        applet.path = it.absolutePath
                        appInfo.appPath = applet.path
                    }

                    saveReleaseApplet(applet)

                    // A sub-packaged applet skips updateAppInfo and goes straight to
                    // onFinAppInfoLoaded. For example, isSubPackaged=false gives updateAppInfo,
                    // then onFinAppInfoLoaded, then launchApplet.
                    if (stats.isSubPackaged) {
                        onFinAppInfoLoaded(appInfo)
                    } else {
                        updateAppInfo(appInfo)
                        onFinAppInfoLoaded(appInfo)
                    }

                    launchApplet(applet)
                }

                // Framework failures use showDialog, while download failures below use
                // showErrorDialog.
                override fun onFrameworkError(apiError: ApiError) {
                    FinAppTrace.d(TAG, "onGetFrameworkException $apiError")
                    showDialog(apiError.getErrorTitle(activity), apiError.getErrorMsg(activity))
                }

                override fun onDownloadError(apiError: ApiError) {
                    FinAppTrace.d(TAG, "onGetAppletException $apiError")
                    showErrorDialog(apiError.getErrorTitle(activity), apiError.getErrorMsg(activity))
                }

            })
    }

}
