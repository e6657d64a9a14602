package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File

/**
 * Where the SDK keeps its files under the app's files folder, per store:
 * archives/<appId>/<appType>/<version>/<md5>/ holds an applet's downloaded zips,
 * framework-archives/ the base library's zips, framework/<version>/ the unzipped base library,
 * and framework/<version>/<appId>/ the applet unzipped to run beside it.
 */
object AppletDirs {

    private const val BASE_DIR_NAME = "applet"

    fun getBaseDirName() = BASE_DIR_NAME

    private fun getStoreDir(context: Context, storeName: String?) =
        File(context.filesDir, "$BASE_DIR_NAME/stores/${storeName.orEmpty().ifBlank { "default" }}")

    fun getAppArchiveDir(context: Context, storeName: String?, appId: String) =
        File(getStoreDir(context, storeName), "archives/$appId")

    fun getAppArchivePath(context: Context, storeName: String?, appId: String, appType: String, version: String, md5: String): String =
        File(getAppArchiveDir(context, storeName, appId), "$appType/$version/$md5").absolutePath

    /** The folder of the info's archive, ending with a separator. */
    fun getAppletDirPath(context: Context, appInfo: FinAppInfo): String =
        getAppArchivePath(context, appInfo.finStoreConfig.storeName, appInfo.appId, appInfo.appType.orEmpty(),
            appInfo.appVersion.orEmpty(), appInfo.md5.orEmpty()).also { File(it).mkdirs() } + File.separator

    fun getFrameworkArchivesPath(context: Context, storeName: String?): String =
        File(getStoreDir(context, storeName), "framework-archives").absolutePath

    fun getFrameworkDir(context: Context, storeName: String?, version: String?) =
        File(getStoreDir(context, storeName), "framework/${version.orEmpty()}")

    /** The folder an applet is unzipped into to run. */
    fun getMiniAppSoFile(context: Context, storeName: String?, frameworkVersion: String, appId: String) =
        File(getFrameworkDir(context, storeName, frameworkVersion), appId)

    private fun getUnzippedInfoFile(context: Context, storeName: String?, frameworkVersion: String, appId: String) =
        File(getFrameworkDir(context, storeName, frameworkVersion), "$appId.unzipped.json")

    fun getUnzippedInfo(context: Context, storeName: String?, frameworkVersion: String, appId: String): FinAppUnzippedInfo? =
        try {
            gSon.fromJson(getUnzippedInfoFile(context, storeName, frameworkVersion, appId).readText(), FinAppUnzippedInfo::class.java)
        } catch (e: Exception) {
            null
        }

    fun saveUnzippedInfo(context: Context, storeName: String?, frameworkVersion: String, appId: String, info: FinAppUnzippedInfo) {
        val file = getUnzippedInfoFile(context, storeName, frameworkVersion, appId)
        file.parentFile?.mkdirs()
        file.writeText(gSon.toJson(info))
    }

    /** The service page the base library runs in, one level below it, beside the applets. */
    fun getServiceHtmlFile(context: Context, storeName: String?, frameworkVersion: String?) =
        File(getFrameworkDir(context, storeName, frameworkVersion), "service/service.html").also { it.parentFile?.mkdirs() }
}

/** Makes the folders an applet keeps its archives in and runs from. */
fun initAppletDirs(context: Context, storeName: String?, appId: String?) {
    appId ?: return
    AppletDirs.getAppArchiveDir(context, storeName, appId).mkdirs()
}
