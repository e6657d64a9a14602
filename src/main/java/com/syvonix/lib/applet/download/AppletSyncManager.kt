/*
 * Brings an applet package into its per-store, per-framework-version directory and reports the
 * outcome through a FinSimpleCallback on the UI thread. syncApplet does its work off the main
 * thread. When preloading is enabled, it either hands the package list to the preload controller
 * or only refreshes the saved unzip record. Otherwise it unzips the archive, first copying bundled
 * archives out of the APK assets. checkUpdateNeeded compares the saved record with the incoming
 * fields, and unzipAppletInternal writes that record once the work is done.
 */
package com.syvonix.lib.applet.download

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.async.doAsync
import com.syvonix.lib.applet.display.runOnUI
import com.syvonix.lib.applet.main.AppTypeChecker
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppContextProvider
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.utils.AppletDirs
import com.syvonix.lib.applet.utils.CrtUtils
import com.syvonix.lib.applet.utils.FileHashUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.IOException

/**
 * 小程序包同步管理
 */
internal class AppletSyncManager {

    companion object {
        private const val TAG = "FinAppSyncManager"
    }

    fun syncApplet(
        context: Context,
        appInfo: FinAppInfo,
        callback: FinSimpleCallback<Any>
    ) {
        // Turns the Boolean outcome into a UI-thread callback: true gives onSuccess(null), false
        // gives onError with code -1 and no message.
        val resultHandler = { result: Boolean ->
            runOnUI(context) {
                if (result) {
                    callback.onSuccess(null)
                } else {
                    callback.onError(-1, null)
                }
            }
        }

        doAsync {
            // Missing fields become empty strings, so a null md5 is compared as "" against the
            // saved record.
            val appId = appInfo.appId ?: ""
            val appType = appInfo.appType ?: ""
            val appVersion = appInfo.appVersion ?: ""
            val md5 = appInfo.md5 ?: ""
            var appPath = appInfo.appPath
            val storeName = appInfo.finStoreConfig.storeName.orEmpty()
            val preloadApplet = AppTypeChecker.isLocalAssetsApplet(appInfo)
            val frameworkVersion = appInfo.frameworkVersion
            val packages = appInfo.packages
            // The context must implement FinAppContextProvider and its appContext must be a
            // FinAppContextInner, otherwise this cast throws inside the background task.
            val preloadController = ((context as FinAppContextProvider).appContext as FinAppContextInner).preloadController
            val appletDir = AppletDirs.getMiniAppSoFile(context, storeName, frameworkVersion, appId)
            val appletDirPath = appletDir.absolutePath

            val preloadEnabled = preloadController.isPreloadEnabled()
            if (preloadEnabled) {
                // With preloading on, a null or empty package list fails at once.
                if (packages.isNullOrEmpty()) {
                    resultHandler.invoke(false)
                } else {
                    if (preloadApplet) {
                        preloadController.loadPackages(packages, resultHandler)
                    } else {
                        // Passing true records a subpackage load, while the other route saves
                        // false. Switching preload mode therefore forces a new pass even when the
                        // version and md5 match.
                        val needToUnzip = checkUpdateNeeded(context, appId, appType, appVersion, md5, storeName, frameworkVersion, true)
                        if (needToUnzip) {
                            FileHashUtil.clearDir(appletDirPath)
                            unzipAppletInternal(context, appId, appType, appVersion, md5, storeName, frameworkVersion, true)
                            resultHandler.invoke(true)
                        } else {
                            resultHandler.invoke(true)
                        }
                    }
                }
            } else {
                // 避免重复解压
                val needToUnzip = checkUpdateNeeded(context, appId, appType, appVersion, md5, storeName, frameworkVersion, false)
                if (needToUnzip.not()) {
                    FinAppTrace.d(TAG, "The applet archive file does not need to be unzipped once again")
                    resultHandler.invoke(true)
                    return@doAsync
                }

                // 预置包解压， 内嵌到apk中，需要从apk中提取出来，再解压
                if (preloadApplet) {
                    try {
                        // The bundled archive must be an asset named after the app id, for example
                        // "abc.zip" for id "abc". It is copied into the applet directory, and that
                        // copy becomes the unzip source.
                        val targetPath = "$appId.zip"
                        val inputStream = context.assets.open(targetPath)
                        val pkgPath = AppletDirs.getAppletDirPath(context, appInfo)
                        val filePath = pkgPath + targetPath
                        FileHashUtil.copyStreamTo(inputStream, filePath)
                        appPath = filePath
                    } catch (e: IOException) {
                        e.printStackTrace()
                        appPath = null
                    }
                }

                if (appPath.isNullOrBlank()) {
                    resultHandler.invoke(false)
                    return@doAsync
                }

                // 开始解压小程序
                FileHashUtil.clearDir(appletDirPath)
                // Progress code 103 is sent straight from the worker thread, not through runOnUI.
                callback.onProgress(103, null)
                ZipUtils.unzip(appPath, appletDirPath,
                        CrtUtils.getCrt("miniprogram" + appId),
                        null, object : UnzipCallback {
                    override fun onFailure(s: String) {
                        FinAppTrace.d(TAG, "onFailure : $s")
                        resultHandler.invoke(false)
                    }

                    override fun onStarted() {
                        FinAppTrace.d(TAG, "onStarted")
                    }

                    override fun onSuccess() {
                        FinAppTrace.d(TAG, "onSuccess")
                        // 包解压成功
                        callback.onProgress(104, File(appPath).length().toString())
                        // The result is handed to the UI thread before the unzip record is saved
                        // below. The 104 progress call before it carries the archive size in bytes
                        // as a string.
                        resultHandler.invoke(true)
                        unzipAppletInternal(context, appId, appType, appVersion, md5, storeName, frameworkVersion, false)
                    }
                })
            }
        }
    }

    /**
     * Returns true when no record exists or any of version, type, md5 or subpackage flag differs.
     * For example, a saved "1.0.0" against an incoming "1.0.1" yields true, while identical fields
     * skip the unzip.
     */
    private fun checkUpdateNeeded(context: Context, appId: String, appType: String, appVersion: String,
                                  md5: String, storeName: String, frameworkVersion: String,
                                  isSubpackagesLoad: Boolean): Boolean {
        val unzippedInfo = AppletDirs.getUnzippedInfo(context, storeName, frameworkVersion, appId)
        return unzippedInfo == null || unzippedInfo.appVersion != appVersion
                || unzippedInfo.appType != appType
                || unzippedInfo.appMd5 != md5
                || unzippedInfo.isSubpackagesLoad != isSubpackagesLoad
    }

    /**
     * Only persists the record that checkUpdateNeeded reads on the next sync; no unzipping happens
     * here.
     */
    private fun unzipAppletInternal(context: Context, appId: String, appType: String, appVersion: String,
                                    md5: String, storeName: String, frameworkVersion: String,
                                    isSubpackagesLoad: Boolean) {
        // 保存到版本信息
        AppletDirs.saveUnzippedInfo(
            context, storeName, frameworkVersion, appId, FinAppUnzippedInfo(appId, appType, appVersion, md5, isSubpackagesLoad)
        )
    }

}
