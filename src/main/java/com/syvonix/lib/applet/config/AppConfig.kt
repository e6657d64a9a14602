package com.syvonix.lib.applet.config

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.utils.AppletDirs
import org.json.JSONObject
import java.io.File

/**
 * The running applet's own configuration, from the app-config.json of its package: its entry
 * page, its pages and its domains.
 */
class AppConfig {

    companion object {
        private const val FIN_FILE = "finfile://"
    }

    private var appInfo: FinAppInfo? = null

    /** The page the applet opens first, e.g. "pages/index.html". */
    var rootPath: String = ""
        private set

    var pages: List<String> = emptyList()
        private set

    /** The domains the applet declares; requests to them are verified strictly. */
    var domains: List<String>? = null

    /** Whether the navigation bar offers a way back to the root page. */
    var showBackToHomePage = false

    /** Takes the applet's info and, once its package is unzipped, its app-config.json. */
    fun bind(context: Context, info: FinAppInfo) {
        appInfo = info
        val file = File(getMiniAppSourcePath(context), "app-config.json")
        if (!file.exists()) return
        val json = JSONObject(file.readText())
        pages = json.optJSONArray("pages")?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()
        val entry = json.optString("entryPagePath").ifBlank { pages.firstOrNull().orEmpty() }
        rootPath = if (entry.isEmpty() || entry.endsWith(".html")) entry else "$entry.html"
        domains = json.optJSONArray("domains")?.let { array -> List(array.length()) { array.getString(it) } }
    }

    fun isRootPath(path: String) =
        MimeTypeUtils.normalizePath(path.removePrefix("/")) == MimeTypeUtils.normalizePath(rootPath)

    private fun getFilesDir(context: Context) =
        File(context.filesDir, "${AppletDirs.getBaseDirName()}/files/${appInfo?.appId.orEmpty()}")

    /** The applet's saved files ("finfile://store_..." or "finfile://store/..."). */
    fun getMiniAppStorePath(context: Context) = File(getFilesDir(context), "store")

    /** The user's own files of the applet ("finfile://usr/..."), made where missing. */
    fun getMiniAppUserDataPath(context: Context) = File(getFilesDir(context), "usr").apply { mkdirs() }.absolutePath

    /** The applet's temporary files for the current user ("finfile://tmp_..." or "finfile://temp/..."), made where missing. */
    fun getMiniAppTempPathWithUserId(context: Context) =
        File(getFilesDir(context), "tmp/${appInfo?.userId.orEmpty()}").apply { mkdirs() }.absolutePath

    /** The file a finfile:// URL names, or null for any other URL. */
    fun getFinFileAbsolutePath(context: Context, url: String): String? {
        val path = url.takeIf { it.startsWith(FIN_FILE) }?.removePrefix(FIN_FILE) ?: return null
        return when {
            path.startsWith("usr/") -> File(getMiniAppUserDataPath(context), path.removePrefix("usr/"))
            path.startsWith("store/") -> File(getMiniAppStorePath(context), path.removePrefix("store/"))
            path.startsWith("store_") -> File(getMiniAppStorePath(context), path)
            path.startsWith("temp/") -> File(getMiniAppTempPathWithUserId(context), path.removePrefix("temp/"))
            path.startsWith("tmp_") -> File(getMiniAppTempPathWithUserId(context), path)
            else -> return null
        }.absolutePath
    }

    /** The folder the applet's package is unzipped into to run. */
    fun getMiniAppSourcePath(context: Context): String {
        val info = appInfo ?: return ""
        return AppletDirs.getMiniAppSoFile(
            context, info.finStoreConfig.storeName, info.frameworkVersion, info.appId
        ).absolutePath
    }
}
