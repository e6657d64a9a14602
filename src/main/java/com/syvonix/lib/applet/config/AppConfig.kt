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

    /** The tab bar's pages, in order, with their texts and icons; empty when the applet has no tab bar. */
    var tabBarItems: List<TabBarItem> = emptyList()
        private set

    /** A tab: its page, its text, and its icon and selected icon (paths in the package). */
    data class TabBarItem(val pagePath: String, val text: String, val iconPath: String, val selectedIconPath: String)

    /** The tab bar's colours: its texts, the selected tab's text and its background ("" when not given). */
    var tabBarColors = Triple("", "", "")
        private set

    /** Where the tab bar sits: "bottom" or "top". */
    var tabBarPosition = "bottom"
        private set

    /** The applet draws its own tab bar, so the tab bar calls don't apply. */
    var isCustomTabBar = false
        private set

    /** The applet adapts its colours to the system's dark mode. */
    var darkMode = false
        private set

    /** The domains the applet declares; requests to them are verified strictly. */
    var domains: List<String>? = null

    /** Whether the navigation bar offers a way back to the root page. */
    var showBackToHomePage = false

    /** The orientation the applet's window asks for ("portrait", "landscape" or "auto"). */
    var windowOrientation: String? = null
        private set

    /** The applet may choose whether its screen can be captured (setVisualEffectOnCapture). */
    var enableScreenShot = false
        private set

    private var pageOrientations = emptyMap<String, String>()
    private var initialized = false
    private val initializeCallbacks = mutableListOf<(AppConfig) -> Unit>()

    /** Runs the callback once app-config.json is read: now if it is, else when it is. */
    fun addOnInitializeCallback(callback: (AppConfig) -> Unit) {
        if (initialized) callback(this) else initializeCallbacks.add(callback)
    }

    /** The orientation a page asks for in its "page" config, else the window's. */
    fun getPageOrientation(path: String) = pageOrientations[path.removeSuffix(".html")] ?: windowOrientation

    /** Takes the applet's info and, once its package is unzipped, its app-config.json. */
    fun bind(context: Context, info: FinAppInfo) {
        appInfo = info
        val file = File(getMiniAppSourcePath(context), "app-config.json")
        if (!file.exists()) return
        val json = JSONObject(file.readText())
        pages = json.optJSONArray("pages")?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()
        val subPackages = json.optJSONArray("subPackages")
        for (i in 0 until (subPackages?.length() ?: 0)) {
            val sub = subPackages!!.getJSONObject(i)
            val subPages = sub.optJSONArray("pages") ?: continue
            pages = pages + List(subPages.length()) { "${sub.optString("root").trim('/')}/${subPages.getString(it)}" }
        }
        json.optJSONObject("tabBar")?.let { tabBar ->
            val list = tabBar.optJSONArray("list")
            tabBarItems = List(list?.length() ?: 0) {
                list!!.getJSONObject(it).let { item ->
                    TabBarItem(item.optString("pagePath"), item.optString("text"), item.optString("iconPath"), item.optString("selectedIconPath"))
                }
            }
            tabBarColors = Triple(tabBar.optString("color"), tabBar.optString("selectedColor"), tabBar.optString("backgroundColor"))
            tabBarPosition = tabBar.optString("position", "bottom")
            isCustomTabBar = tabBar.optBoolean("custom")
        }
        val entry = json.optString("entryPagePath").ifBlank { pages.firstOrNull().orEmpty() }
        rootPath = if (entry.isEmpty() || entry.endsWith(".html")) entry else "$entry.html"
        darkMode = json.optBoolean("darkmode")
        enableScreenShot = json.optBoolean("enableScreenShot")
        domains = json.optJSONArray("domains")?.let { array -> List(array.length()) { array.getString(it) } }
        windowOrientation = json.optJSONObject("window")?.optString("pageOrientation")?.ifBlank { null }
        val pageConfigs = json.optJSONObject("page") ?: JSONObject()
        pageOrientations = pageConfigs.keys().asSequence().mapNotNull { page ->
            pageConfigs.optJSONObject(page)?.optJSONObject("window")?.optString("pageOrientation")?.ifBlank { null }
                ?.let { page.removeSuffix(".html") to it }
        }.toMap()
        initialized = true
        initializeCallbacks.toList().also { initializeCallbacks.clear() }.forEach { it(this) }
    }

    /** Whether the applet has the page a route names, e.g. "/pages/index?a=1". */
    fun hasPage(path: String) = pages.any { MimeTypeUtils.normalizePath(it) == MimeTypeUtils.normalizePath(path.removePrefix("/")) }

    fun isTabPage(path: String) =
        tabBarItems.any { MimeTypeUtils.normalizePath(it.pagePath) == MimeTypeUtils.normalizePath(path.removePrefix("/")) }

    fun isRootPath(path: String) =
        MimeTypeUtils.normalizePath(path.removePrefix("/")) == MimeTypeUtils.normalizePath(rootPath)

    private fun getFilesDir(context: Context) =
        File(context.filesDir, "${AppletDirs.getBaseDirName()}/files/${appInfo?.appId.orEmpty()}")

    /** The applet's saved files ("finfile://store_..." or "finfile://store/..."). */
    fun getMiniAppStorePath(context: Context) = File(getFilesDir(context), "store").absolutePath

    /** The user's own files of the applet ("finfile://usr/..."), a folder that is always there. */
    fun getMiniAppUserDataPath(context: Context) = File(getFilesDir(context), "usr").apply { mkdirs() }.absolutePath

    /** The applet's temporary files for the current user ("finfile://tmp_..." or "finfile://temp/..."), made where missing. */
    fun getMiniAppTempPathWithUserId(context: Context) =
        File(getFilesDir(context), "tmp/${appInfo?.userId.orEmpty()}").apply { mkdirs() }.absolutePath

    /** The file a finfile:// URL names, or null for any other URL and for one that leads out of its folder. */
    fun getFinFileAbsolutePath(context: Context, url: String): String? {
        val path = url.takeIf { it.startsWith(FIN_FILE) }?.removePrefix(FIN_FILE) ?: return null
        val (dir, name) = when {
            path.startsWith("usr/") -> getMiniAppUserDataPath(context) to path.removePrefix("usr/")
            path.startsWith("store/") -> getMiniAppStorePath(context) to path.removePrefix("store/")
            path.startsWith("store_") -> getMiniAppStorePath(context) to path
            path.startsWith("temp/") -> getMiniAppTempPathWithUserId(context) to path.removePrefix("temp/")
            path.startsWith("tmp_") -> getMiniAppTempPathWithUserId(context) to path
            else -> return null
        }
        val file = File(dir, name)
        val base = File(dir).canonicalPath
        return file.absolutePath.takeIf { file.canonicalPath == base || file.canonicalPath.startsWith(base + File.separator) }
    }

    /** The file a path names: a finfile:// URL ("" for an unknown one), or a file of the applet's package. */
    fun getLocalFileAbsolutePath(context: Context, path: String): String =
        if (path.startsWith(FIN_FILE)) getFinFileAbsolutePath(context, path).orEmpty()
        else File(getMiniAppSourcePath(context), path.removePrefix("/")).let { file ->
            val base = File(getMiniAppSourcePath(context)).canonicalPath
            file.absolutePath.takeIf { file.canonicalPath == base || file.canonicalPath.startsWith(base + File.separator) }.orEmpty()
        }

    fun getLocalFile(context: Context, path: String) = File(getLocalFileAbsolutePath(context, path))

    /** The folder the applet's package is unzipped into to run. */
    fun getMiniAppSourcePath(context: Context): String {
        val info = appInfo ?: return ""
        return AppletDirs.getMiniAppSoFile(
            context, info.finStoreConfig.storeName, info.frameworkVersion, info.appId
        ).absolutePath
    }
}
