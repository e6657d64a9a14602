/*
 * Turns each of the host's ways of starting an applet into a FinAppInfo and launches
 * FinAppHomeActivity with it. Most startApp overloads and navigateToMiniProgram go through start.
 * That method builds the info from the first configured store, marks it as a release, lets the
 * caller's setUp block overwrite fields and adds gray-release configs. The QR path first asks the
 * store's API to name the applet, and the local path fills the host's own info in place. Every
 * path ends in startApplet, which puts the config and info into the intent as Gson JSON, and every
 * path does nothing when FinAppClient has no config yet.
 */
package com.syvonix.lib.applet.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.syvonix.lib.applet.filestore.StoreManager
import com.syvonix.lib.applet.gray.GrayVersionManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppProcessManager
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.AppTypeChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.net.api.AppletStoreApiProvider
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.sdk.api.request.IAppStarter
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Starts applets for the host: it hands the applet activity the SDK's config and the applet's
 * info, which fetches, installs and runs the applet from there.
 */
internal class AppletApiManager : IAppStarter {

    /** The applet as the host's applet store last saved it, or null before its first start. */
    fun getAppletInfo(appId: String): FinAppInfo? {
        // Without an initialised client there is no store to read from, so the lookup reports no
        // applet.
        val application = FinAppClient.application ?: return null
        val applet = StoreManager.getInstance(application).getAppletStore().load(appId) ?: return null
        // Copies the saved record field by field; any FinAppInfo field not set here keeps what the
        // id-only constructor gives it.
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

    override fun startApp(
        context: Context,
        appId: String,
        version: Int?,
        startParams: FinAppInfo.StartParams,
        path: String?,
        useCache: Boolean,
        isLoadLatestVersion: Boolean,
        callback: FinCallback<*>?
    ) = start(context, appId, startParams) {
        // A given version replaces the sequence and a given path replaces the start page; for
        // example, version 3 and path pages/a run sequence 3 from pages/a, while nulls leave both
        // fields untouched.
        version?.let { sequence = it }
        path?.let { startParams.pageURL = it }
    }

    /**
     * Delegates to the overload above with the same arguments, minus subPages and
     * filterWAStorageData.
     */
    override fun startApp(
        context: Context, appId: String, version: Int?, startParams: FinAppInfo.StartParams, path: String?,
        useCache: Boolean, isLoadLatestVersion: Boolean, subPages: Array<String>, filterWAStorageData: Boolean,
        callback: FinCallback<*>?
    ) = startApp(context, appId, version, startParams, path, useCache, isLoadLatestVersion, callback)

    /** The config gives the page to open ("path") and its query ("query"). */
    override fun startApp(context: Context, appId: String, version: Int?, config: Map<String, String>, callback: FinCallback<*>?) =
        startApp(context, appId, version, FinAppInfo.StartParams(config["path"], config["query"]), null, true, false, callback)

    /**
     * Starts through the main overload with empty start params, no path, useCache true and
     * isLoadLatestVersion false.
     */
    override fun startApp(context: Context, appId: String, version: Int?, callback: FinCallback<*>) =
        startApp(context, appId, version, FinAppInfo.StartParams(), null, true, false, callback)

    override fun startApp(
        context: Context, appId: String, versionName: String, version: Int?, startParams: FinAppInfo.StartParams,
        path: String?, useCache: Boolean, isLoadLatestVersion: Boolean, callback: FinCallback<*>?
    ) = start(context, appId, startParams) {
        // The version name goes in as given, even when it is empty.
        appVersion = versionName
        version?.let { sequence = it }
        path?.let { startParams.pageURL = it }
    }

    override fun startApp(
        context: Context, appId: String, versionName: String, version: Int?, startParams: FinAppInfo.StartParams,
        path: String?, useCache: Boolean, isLoadLatestVersion: Boolean, subPages: Array<String>,
        filterWAStorageData: Boolean, callback: FinCallback<*>?
    ) = startApp(context, appId, versionName, version, startParams, path, useCache, isLoadLatestVersion, callback)

    override fun startApp(
        context: Context, appId: String, versionName: String, startParams: FinAppInfo.StartParams, path: String,
        scheme: String, useCache: Boolean, isLoadLatestVersion: Boolean, callback: FinCallback<*>
    ) = start(context, appId, startParams) {
        appVersion = versionName
        // Here path and scheme are required: the path always replaces the start page and the
        // scheme becomes the only entry of schemes.
        startParams.pageURL = path
        schemes = listOf(scheme)
    }

    override fun startApp(
        context: Context, appId: String, versionName: String, startParams: FinAppInfo.StartParams, path: String,
        scheme: String, useCache: Boolean, isLoadLatestVersion: Boolean, subPages: Array<String>,
        filterWAStorageData: Boolean, callback: FinCallback<*>
    ) = startApp(context, appId, versionName, startParams, path, scheme, useCache, isLoadLatestVersion, callback)

    /** The key names the store, by its sdkKey, that serves the applet. */
    override fun startApp(
        context: Context, appId: String, versionName: String, version: Int?, key: String,
        startParams: FinAppInfo.StartParams, path: String, scheme: String, useCache: Boolean,
        isLoadLatestVersion: Boolean, callback: FinCallback<*>?
    ) = start(context, appId, startParams) { config ->
        config.finStoreConfigs.firstOrNull { it.sdkKey == key }?.let { finStoreConfig = it }
        // The store lookup just above keeps the first store chosen by start when no sdkKey matches
        // the key.
        appVersion = versionName
        version?.let { sequence = it }
        startParams.pageURL = path
        schemes = listOf(scheme)
    }

    override fun startApp(
        context: Context, appId: String, versionName: String, version: Int?, key: String,
        startParams: FinAppInfo.StartParams, path: String, scheme: String, useCache: Boolean,
        isLoadLatestVersion: Boolean, subPages: Array<String>, filterWAStorageData: Boolean, callback: FinCallback<*>?
    ) = startApp(context, appId, versionName, version, key, startParams, path, scheme, useCache, isLoadLatestVersion, callback)

    /**
     * The store names the applet from the request's encrypted info, carried as cryptInfo; the code
     * stands for its id until the store's info names it.
     */
    override fun startApplet(
        context: Context, request: StartAppletDecryptRequest, isEncrypt: Boolean, scheme: String?, path: String,
        isScreenOrientationChangeEnabled: Boolean, isLoadLatestVersionOrNeedUpdate: Boolean, callback: FinCallback<*>?
    ) = start(context, request.codeId, FinAppInfo.StartParams(path.ifEmpty { null })) {
        // copy keeps the store's other settings and only turns on encrypted server data; without
        // isEncrypt the store's own setting stands.
        if (isEncrypt) finStoreConfig = finStoreConfig.copy(encryptServerData = true)
        codeId = request.codeId
        cryptInfo = request.info
        isFromManager = true
        // A null scheme leaves schemes as FinAppInfo had it rather than clearing it.
        scheme?.let { schemes = listOf(it) }
    }

    override fun startApplet(
        context: Context, request: StartAppletDecryptRequest, isEncrypt: Boolean, scheme: String?, path: String,
        isScreenOrientationChangeEnabled: Boolean, isLoadLatestVersionOrNeedUpdate: Boolean, subPages: Array<String>,
        filterWAStorageData: Boolean, callback: FinCallback<*>?
    ) = startApplet(context, request, isEncrypt, scheme, path, isScreenOrientationChangeEnabled, isLoadLatestVersionOrNeedUpdate, callback)

    /** The store reads the QR code; the applet it names starts, and the callback gets its id. */
    override fun startAppletByQrcode(
        context: Context, qrcode: String, isEncrypt: Boolean, isCancelNeedUpdate: Boolean, callback: FinCallback<String>
    ) {
        // Without a client config the call returns without ever calling back.
        val config = FinAppClient.finAppConfig ?: return
        // The QR code is parsed against the first store, or a default FinStoreConfig when none is
        // configured.
        val store = (config.finStoreConfigs.firstOrNull() ?: FinStoreConfig())
            .let { if (isEncrypt) it.copy(encryptServerData = true) else it }
        // enqueue makes the call asynchronous, so the result arrives in one of the two methods
        // below, not before this method returns.
        AppletStoreApiProvider.getStoreApi().parseAppletInfoFromWXQrCode(gSon.toJson(store), qrcode)
            .enqueue(object : Callback<ApiResponse<ParsedAppletInfo>> {
                override fun onResponse(call: Call<ApiResponse<ParsedAppletInfo>>, response: Response<ApiResponse<ParsedAppletInfo>>) {
                    val parsed = response.body()?.data
                    val appId = parsed?.appId
                    // An HTTP error, a missing body or a blank appId all count as failure; the
                    // store's error text is used in place of the fixed message when the error body
                    // yields one.
                    if (!response.isSuccessful || appId.isNullOrBlank()) {
                        val error = getResponseError(response.errorBody()?.string())
                        return callback.onError(response.code(), error?.error ?: "The QR code names no applet")
                    }
                    // The store that parsed the code also serves the applet, and a null sequence
                    // leaves whatever start set.
                    start(context, appId, FinAppInfo.StartParams()) {
                        finStoreConfig = store
                        codeId = parsed.codeId
                        appType = parsed.appType
                        parsed.sequence?.let { sequence = it }
                    }
                    // Success means the activity was asked to start, not that the applet has
                    // loaded.
                    callback.onSuccess(appId)
                }

                override fun onFailure(call: Call<ApiResponse<ParsedAppletInfo>>, t: Throwable) {
                    // Network failures carry code -1 and the throwable's message, or its string
                    // form when it has no message.
                    callback.onError(-1, t.message ?: t.toString())
                }
            })
    }

    override fun startAppletByQrcode(
        context: Context, qrcode: String, isEncrypt: Boolean, isCancelNeedUpdate: Boolean, subPages: Array<String>,
        filterWAStorageData: Boolean, callback: FinCallback<String>
    ) = startAppletByQrcode(context, qrcode, isEncrypt, isCancelNeedUpdate, callback)

    /** A local applet: the host hands in its info, its domains and its packages. */
    override fun startLocalApplet(
        context: Context, appInfo: FinAppInfo, info: AppRuntimeDomain, apps: List<Package>, scheme: String,
        useCache: Boolean, certificateVersion: String, path: String, isEncrypt: Boolean?, subPages: List<String>,
        filterWAStorageData: Boolean, isScreenOrientationChangeEnabled: Boolean, callback: FinCallback<*>
    ) {
        // Unlike start, this path changes the host's own FinAppInfo in place, so the caller sees
        // the new type, packages, domains and schemes.
        val config = FinAppClient.finAppConfig ?: return
        appInfo.appType = AppTypeChecker.APP_TYPE_LOCAL
        appInfo.packages = apps
        appInfo.appRuntimeDomain = info
        appInfo.schemes = listOf(scheme)
        // Missing start params become empty ones, and an empty path keeps whatever start page they
        // already had.
        val startParams = appInfo.startParams ?: FinAppInfo.StartParams()
        appInfo.startParams = startParams.apply { if (path.isNotEmpty()) pageURL = path }
        startApplet(context, config, appInfo)
    }

    /**
     * Passes empty certificateVersion and path and a null isEncrypt, so the start page is left as
     * the host set it.
     */
    override fun startLocalApplet(
        context: Context, appInfo: FinAppInfo, info: AppRuntimeDomain, apps: List<Package>, scheme: String,
        useCache: Boolean, subPages: List<String>, filterWAStorageData: Boolean,
        isScreenOrientationChangeEnabled: Boolean, callback: FinCallback<*>
    ) = startLocalApplet(context, appInfo, info, apps, scheme, useCache, "", "", null, subPages, filterWAStorageData,
        isScreenOrientationChangeEnabled, callback)

    /** An applet opens another, from the store at [apiServer] (the first store without one). */
    fun navigateToMiniProgram(
        context: Context, apiServer: String?, appId: String, startParams: FinAppInfo.StartParams, fromAppId: String
    ): Boolean {
        // False only when there is no client config; true means the start was requested, not that
        // the applet exists.
        FinAppClient.finAppConfig ?: return false
        start(context, appId, startParams) { config ->
            config.finStoreConfigs.firstOrNull { it.apiServer == apiServer }?.let { finStoreConfig = it }
            this.fromAppId = fromAppId
        }
        return true
    }

    /** An applet opens another from the info it hands over. */
    fun navigateToApp(context: Context, appInfo: FinAppInfo) {
        // The info goes out as handed over, with no release type or gray configs added by this
        // class.
        startApplet(context, FinAppClient.finAppConfig ?: return, appInfo)
    }

    private fun start(context: Context, appId: String, startParams: FinAppInfo.StartParams, setUp: FinAppInfo.(FinAppConfig) -> Unit) {
        val config = FinAppClient.finAppConfig ?: return
        // A host with no stores gets a default FinStoreConfig, which the setUp block may still
        // swap.
        val appInfo = FinAppInfo(appId, config.finStoreConfigs.firstOrNull() ?: FinStoreConfig(), startParams)
        // An applet started from a store runs its released version unless the start says otherwise.
        appInfo.appType = "release"
        // setUp runs after the release type is set, so a caller's appType, as in the QR path,
        // replaces it.
        appInfo.setUp(config)
        // Gray configs are looked up by appId, which on the encrypted path is the code id.
        appInfo.grayAppletVersionConfigs = GrayVersionManager.getGrayVersionConfigs(appInfo.appId)
        startApplet(context, config, appInfo)
    }

    private fun startApplet(context: Context, config: FinAppConfig, appInfo: FinAppInfo) {
        // The applet's start (and its launch) is timed from when it is asked for.
        appInfo.startTime = System.currentTimeMillis()
        // Both times come from one clock reading, so start and launch begin at the same instant.
        appInfo.launchTime = appInfo.startTime
        // The activity gets copies rebuilt from this JSON, so later changes to config or appInfo
        // here do not reach it.
        val gson = Gson()
        val intent = Intent(context, FinAppHomeActivity::class.java)
            .putExtra(FinAppBaseActivity.EXTRA_FIN_APP_CONFIG, gson.toJson(config))
            .putExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO, gson.toJson(appInfo))
            .putExtra(FinAppBaseActivity.EXTRA_SESSION_ID, FinAppProcessManager.sessionId)
            .putExtra(FinAppBaseActivity.EXTRA_IS_SINGLE_TASK, false)
            .putExtra(FinAppBaseActivity.EXTRA_IS_SINGLE_PROCESS, false)
        // A non-activity context such as the Application has no task to join, so Android requires
        // FLAG_ACTIVITY_NEW_TASK; an activity context starts the applet within its own task.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
