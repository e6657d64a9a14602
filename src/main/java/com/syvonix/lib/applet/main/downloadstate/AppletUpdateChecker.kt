/*
 * Shows an applet from the copy already stored on the device, then asks the server for its latest
 * release and brings the stored copy up to date. The stored record is first copied into the shared
 * app info and launched at once. 500 ms later the version request runs, and its answer decides
 * whether the whole package or its subpackages are downloaded. After a download the stored record
 * is overwritten and saved, and after a whole-package download the applet is launched again with
 * the new files. Check and load states go to the event queue: both are cleared at launch, the
 * check state is set once the version answer arrives, and the load state is set when a download
 * finishes.
 */
package com.syvonix.lib.applet.main.downloadstate

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.SizeUtils
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.callback.AppletEventCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.FileHashUtil
import com.syvonix.lib.applet.utils.MainHandler
import java.io.File

internal class AppletUpdateChecker(activity: FinAppHomeActivity,
                                   appInfo: FinAppInfo,
                                   local: FinApplet,
                                   finAppletEventCallback: AppletEventCallback)
    : AppletHomeController(activity, appInfo, finAppletEventCallback) {

    /**
     * Local record of the applet. The launch step and the server answer both change it in place,
     * and saveReleaseApplet writes it back after each change.
     */
    private val applet = local

    override fun onCreate() {
        super.onCreate()
        startAppAndCheckUpdate()
    }

    private fun startAppAndCheckUpdate() {
        FinAppTrace.d("CheckUpdateState", "startAppThenCheckUpdate start")

        // Copies every field of a freshly downloaded record into the local one and saves it; it is
        // used only after a download succeeds. timeLastUsed is copied and then overwritten with
        // the current time, and a null md5 is stored as an empty string.
        val applyAppletInfo: (FinApplet) -> Unit = {
            applet.id = it.id
            applet.description = it.description
            applet.appletType = it.appletType
            applet.developer = it.developer
            applet.developerStatus = it.developerStatus
            applet.groupId = it.groupId
            applet.groupName = it.groupName
            applet.icon = it.icon
            applet.info = it.info
            applet.name = it.name
            applet.thumbnail = it.thumbnail
            applet.timeLastUsed = it.timeLastUsed
            applet.url = it.url
            applet.timeLastUsed = System.currentTimeMillis()
            applet.version = it.version
            applet.versionDescription = it.versionDescription
            applet.sequence = it.sequence
            applet.fileMd5 = it.fileMd5 ?: ""
            applet.apiUrl = it.apiUrl
            applet.frameworkVersion = it.frameworkVersion
            applet.inGrayRelease = it.inGrayRelease
            applet.path = it.path
            applet.isNeedCrt = it.isNeedCrt
            applet.packages = it.packages
            applet.createdBy = it.createdBy
            applet.createdTime = it.createdTime
            applet.wechatLoginInfo = it.wechatLoginInfo
            applet.appTag = it.appTag
            applet.privacySettingType = it.privacySettingType
            applet.appRuntimeDomain = it.appRuntimeDomain
            if (!it.hashcode.isNullOrEmpty()) {
                // An empty hash from the server never replaces the stored one, so the last known
                // value is kept.
                applet.hashcode = it.hashcode
            }
            saveReleaseApplet(applet)
        }

        // The container is started from appInfo, not from the record, so every field it needs is
        // copied here before the first launch.
        appInfo.appId = applet.id
        appInfo.codeId = applet.codeId
        appInfo.appType = applet.appletType
        appInfo.userId = applet.developer
        appInfo.developerStatus = applet.developerStatus
        appInfo.appPath = applet.path
        appInfo.appAvatar = applet.icon
        appInfo.appDescription = applet.description
        appInfo.appTitle = applet.name
        appInfo.appThumbnail = applet.thumbnail
        appInfo.appVersion = applet.version
        appInfo.appVersionDescription = applet.versionDescription
        appInfo.sequence = applet.sequence
        appInfo.isGrayVersion = applet.inGrayRelease
        appInfo.groupId = applet.groupId
        appInfo.groupName = applet.groupName
        appInfo.info = applet.info
        appInfo.frameworkVersion = applet.frameworkVersion
        appInfo.createdBy = applet.createdBy
        appInfo.createdTime = applet.createdTime
        appInfo.md5 = applet.fileMd5
        appInfo.packages = applet.packages
        appInfo.wechatLoginInfo = applet.wechatLoginInfo
        appInfo.appTag = applet.appTag
        appInfo.privacySettingType = applet.privacySettingType
        appInfo.appRuntimeDomain = applet.appRuntimeDomain

        FinAppTrace.d("CheckUpdateState", "startAppThenCheckUpdate BEFORE onSyncDownloadedAppletInfo")

        // Clears both check flags and the load flag before the local copy is launched; they are
        // raised again only from the server answer below.
        onSyncDownloadedAppletInfo(appInfo)

        FinAppTrace.d("CheckUpdateState", "startAppThenCheckUpdate AFTER onSyncDownloadedAppletInfo")

        // Launches the record as stored, before any server answer, so an older local copy can run
        // until a download replaces it.
        launchApplet(applet)

        // Runs the version request 500 ms after the launch on the main handler, so the stored copy
        // starts without waiting for the network.
        MainHandler.get().postDelayed(Runnable {
            // A missing id becomes an empty string rather than stopping the request.
            val appId = appInfo.appId ?: ""
            finAppletEventCallback.onEvent("get_applet_info_start", false)

            // Sends the current sequence and the local record with the request; success and error
            // both come back through the lambdas below.
            finAppInfoManager.requestAppletVersion(
                    appId,
                    appInfo.appType ?: "",
                    appInfo.sequence,
                    applet,
                    appInfo.grayAppletVersionConfigs,
                    onSuccess = { it ->
                        FinAppTrace.d("CheckUpdateState", "startAppThenCheckUpdate getAppletInfo onSuccess")
                        finAppletEventCallback.onEvent("get_applet_info_done", false)
                        appInfo.apply {
                            // Only descriptive fields are refreshed here. Version, sequence, md5,
                            // path, packages and framework version stay as stored so the
                            // comparison below can see a difference. Inside apply, info is
                            // appInfo's own field.
                            info = it.info
                            applet.id = it.id
                            applet.description = it.description
                            applet.appletType = it.appletType
                            applet.developer = it.developer
                            applet.developerStatus = it.developerStatus
                            applet.groupId = it.groupId
                            applet.groupName = it.groupName
                            applet.icon = it.icon
                            applet.info = it.info
                            applet.name = it.name
                            applet.thumbnail = it.thumbnail
                            applet.timeLastUsed = it.timeLastUsed
                            applet.url = it.url
                            applet.versionDescription = it.versionDescription
                            applet.apiUrl = it.apiUrl
                            applet.inGrayRelease = it.inGrayRelease
                            applet.isNeedCrt = it.isNeedCrt
                            applet.createdBy = it.createdBy
                            applet.createdTime = it.createdTime
                            applet.wechatLoginInfo = it.wechatLoginInfo
                            applet.appTag = it.appTag
                            applet.privacySettingType = it.privacySettingType
                            applet.appRuntimeDomain = it.appRuntimeDomain
                        }

                        val isLocalDownloadedAppletPackage = applet.packages.isNullOrEmpty()
                        val updated: Boolean

                        if (isLocalDownloadedAppletPackage) {
                            // the local package file is also checked against its recorded md5
                            updated = !it.packages.isNullOrEmpty() ||
                                    applet.version != it.version || applet.sequence != it.sequence ||
                                    (applet.fileMd5 ?: "") != it.fileMd5 ||
                                    applet.fileMd5 != FileHashUtil.getMd5(File(applet.path))
                        } else {
                            // A record with no package list is one whole file, and one with a list
                            // is split into subpackages. An update is needed when the layout
                            // switches between the two, when version or sequence differ, or when
                            // the md5s differ; a whole file is also rehashed from disk. Example:
                            // both whole, versions equal, sequence 3 stored and 4 on the server
                            // gives updated true. In this branch, null md5s on both sides compare
                            // equal.
                            updated = it.packages.isNullOrEmpty() ||
                                    applet.version != it.version || applet.sequence != it.sequence ||
                                    (applet.fileMd5 ?: "") != (it.fileMd5 ?: "")
                        }

                        if (!it.hashcode.isNullOrEmpty() && !updated) {
                            // The server hash is kept here only when no update is needed. After an
                            // update, the downloaded record brings its hash through
                            // applyAppletInfo.
                            applet.hashcode = it.hashcode
                        }
                        saveReleaseApplet(applet)

                        if (updated) {
                            // Both branches mark the check as done; only the second flag differs,
                            // and it carries the update decision.
                            startAppWithFlagInternal(appInfo, true)
                        } else {
                            FinAppTrace.d("CheckUpdateState", "The applet already exists, it does not need to be updated")
                            startAppWithFlagInternal(appInfo, false)
                        }

                        // 以下为小程序应用依赖框架的功能
                        frameworkManager.fetchFramework(
                                finApplet = it,
                                isPreload = false,
                                onSuccess = { frameworkInfo: FrameworkInfo ->

                                    val version = frameworkInfo.version

                                    val frameworkVersionUpdater = {
                                        if (applet.frameworkVersion != version) {
                                            // Only a changed framework version is written, so an
                                            // unchanged answer does not save the record again.
                                            applet.frameworkVersion = frameworkInfo.version
                                            saveReleaseApplet(applet)
                                        }
                                    }

                                    val frameworkDownloadDone: (File?, Boolean) -> Unit = { path, needReload ->
                                        it.frameworkVersion =  version
                                        it.timeLastUsed = System.currentTimeMillis()
                                        if(path != null)
                                            it.path = path.absolutePath

                                        applyAppletInfo(it)
                                        if (needReload) {
                                            // The running applet takes the downloaded record, so
                                            // the container loads the new files.
                                            appInfo.appVersion = applet.version
                                            appInfo.sequence = applet.sequence
                                            appInfo.md5 = applet.fileMd5
                                            appInfo.appPath = applet.path
                                            appInfo.packages = applet.packages
                                            appInfo.frameworkVersion = applet.frameworkVersion
                                        }
                                        onFinAppInfoLoaded(appInfo)
                                        if (needReload) {
                                            // By now, applyAppletInfo has made the server record
                                            // the local one, stamped with the framework version,
                                            // the current time and the new file path when one is
                                            // given. Only a whole-package download relaunches the
                                            // applet; a subpackage download only reaches
                                            // onFinAppInfoLoaded.
                                            launchApplet(applet)
                                        }
                                    }

                                    val frameworkErrorHandler = { info : String ->
                                        frameworkVersionUpdater()
                                        showErrorDialog(info, info)
                                    }

                                    if (updated) {
                                        // without subpackages the whole applet is downloaded
                                        if (it.packages.isNullOrEmpty()) {
                                            // Event order is start here, then done with the file
                                            // size on success. There is no done event on error.
                                            finAppletEventCallback.onEvent("download_applet_start", false)
                                            appletDownloader.downloadApplet(it, object : FinCallback<File> {
                                                override fun onSuccess(result: File) {
                                                    // packageSize is the byte length of the downloaded
                                                    // file.
                                                    val packageSize = result.length()
                                                    finAppletEventCallback.onEvent("download_applet_done", false, mapOf("packageSize" to packageSize))

                                                    FinAppTrace.d("CheckUpdateState", "startAppThenCheckUpdate after update download framework.version=$version")
                                                    frameworkDownloadDone(result,true)
                                                }

                                                // Progress is ignored; only the final result changes
                                                // state.
                                                override fun onProgress(progress: Int, message: String) {
                                                }

                                                override fun onError(errorCode: Int, errorInfo: String) {
                                                    // A failed download still saves a changed framework
                                                    // version, then shows a load error that uses the
                                                    // same text as title and message.
                                                    frameworkErrorHandler(errorInfo)
                                                }
                                            })
                                        } else {
                                            // Subpackages are fetched with the launch's start
                                            // parameters. On success no file path is passed, so
                                            // the path in the server record is copied as it
                                            // stands.
                                            downloadAppletPackage(it, appInfo.startParams, object : FinSimpleCallback<File>() {
                                                override fun onError(errorCode: Int, errorMsg: String?) {
                                                    FinAppTrace.d("CheckUpdateState", "Pre downloadSubpackage onError $errorCode, $errorMsg")
                                                    frameworkErrorHandler(errorMsg ?: "")
                                                }
                                                override fun onSuccess(result: File) {
                                                    FinAppTrace.d("CheckUpdateState", "Pre downloadSubpackage onSuccess")
                                                    // With needReload false the record is saved and
                                                    // onFinAppInfoLoaded runs, but the applet is not
                                                    // launched again.
                                                    frameworkDownloadDone(null,false)
                                                }
                                            })
                                        }
                                    } else {
                                        // With no download, only the framework version may change,
                                        // and onFinAppInfoLoaded is not called from this branch.
                                        frameworkVersionUpdater()
                                    }

                                    // 处理内测分组
                                    if (it.isNeedCrt) {
                                        // Runs in the same framework callback whether or not an
                                        // update was needed; a missing group id becomes an empty
                                        // string.
                                        getDomainCrts(it.groupId.orEmpty())
                                    } else {
                                        clearDomainCrts(it.groupId.orEmpty())
                                    }
                                },
                                onFailure = { failureInfo: String ->
                                    FinAppTrace.d("CheckUpdateState", "getFramework failed : $failureInfo")
                                }
                        )
                    },
                    onError = {
                        FinAppTrace.e("CheckUpdateState", "startAppThenCheckUpdate startApp local not null getAppletInfo error : ${it.error}")
                        if (SizeUtils.isEqualTo(it.errorCode, 4) || SizeUtils.isEqualTo(it.errorCode, 5)) {
                            // Only error codes 4 and 5 show a dialog; every other error from the
                            // version request is only logged.
                            displayDialog(it.getErrorTitle(activity), it.getErrorMsg(activity))
                        }
                    }
            )
        }, 500L)
    }

    /**
     * Starts from the stored record with checking and loading both marked as not done.
     */
    private fun onSyncDownloadedAppletInfo(info: FinAppInfo) {
        startAppWithAction(info) {
            eventQueueManager.updateCheckState(false, false)
            eventQueueManager.updateLoadState(false)
        }
    }

    /**
     * Marks the check as done; flag tells the event queue whether an update was found.
     */
    private fun startAppWithFlagInternal(info: FinAppInfo, flag: Boolean) {
        startAppWithAction(info) {
            eventQueueManager.updateCheckState(true, flag)
        }
    }

    /**
     * Starts the container with the given info and only then raises the load state.
     */
    override fun onFinAppInfoLoaded(finAppInfo: FinAppInfo) {
        // 获取应用信息成功
        container.start(finAppInfo)
        eventQueueManager.updateLoadState(true)
    }

    /**
     * Download and framework errors reach the event queue as a load error. Errors from the version
     * request go through displayDialog as an info error instead.
     */
    override fun showErrorDialog(title: String, message: String) {
        eventQueueManager.showLoadError(true, title, message)
    }

    private fun displayDialog(title: String, message: String) {
        eventQueueManager.showInfoError(true, title, message)
    }

    companion object
}
