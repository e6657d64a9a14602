/*
 * Manages the start-up of an applet inside a home activity. It stores released applets, picks and
 * downloads the package a start page needs, and hands applet info to the container, which loads
 * and starts it. Loaders and framework managers are built lazily from the activity's application
 * and the state's configs. Domain certificates go through a fixed cycle: getDomainCrts sends the
 * organization's stored entries to the store API and applies the decoded reply to that store;
 * syncDomainCrts then decodes every stored entry and pushes the list to the container.
 * clearDomainCrts empties the store and pushes the result the same way.
 */
package com.syvonix.lib.applet.main.downloadstate

import android.app.Application
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.callback.AppletEventCallback
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.display.MimeTypeUtils
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.modules.framework.FrameworkManagerSync
import com.syvonix.lib.applet.net.api.AppletStoreApiProvider
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.DomainCrtListResp
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.ValidateDomainCrtValue
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.filestore.AppletCache
import com.syvonix.lib.applet.filestore.StoreManager
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.download.StoreAppletLoader
import com.syvonix.lib.applet.utils.CrtUtils
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal abstract class AppletHomeController(
    activity: FinAppHomeActivity,
    val appInfo: FinAppInfo,
    val finAppletEventCallback: AppletEventCallback
) : AbsFinAppletState(activity) {

    /**
     * Lazy, so activity.application is read on first use rather than while the controller is being
     * built.
     */
    private val application: Application by lazy {
        activity.application
    }

    /**
     * Created once per controller, on first access, from the application and both configs.
     */
    internal val finAppInfoManager: StoreAppletLoader by lazy {
        StoreAppletLoader(
            application,
            finAppConfig,
            finStoreConfig
        )
    }

    /**
     * FrameworkManager and FrameworkManagerSync get the same arguments but are separate instances,
     * each created on first use.
     */
    internal val frameworkManager: FrameworkManager by lazy {
        FrameworkManager(
            application,
            finAppConfig,
            finStoreConfig,
            finAppletEventCallback
        )
    }

    internal val frameworkManagerSync: FrameworkManagerSync by lazy {
        FrameworkManagerSync(
            application,
            finAppConfig,
            finStoreConfig,
            finAppletEventCallback
        )
    }

    /**
     * A getter with no backing field, so the singleton is looked up again on every access.
     */
    val storeManager: StoreManager
        get() = StoreManager.getInstance(activity.application)

    val appletStore: AppletCache get() = storeManager.getAppletStore()

    /**
     * Read through the activity's container on each access, so it follows whatever downloader the
     * applet manager holds at that moment.
     */
    val appletDownloader: AppletDownloader get() = activity.finAppletContainer.appletManager.downloader

    fun saveReleaseApplet(applet: FinApplet) {
        // Only an appletType of exactly "release" is kept; every other type returns without
        // touching either store.
        if (applet.appletType == "release") {
            appletStore.save(applet)
            // A null userId is recorded as an empty string.
            storeManager.getUsedAppletStore().add(applet, finAppConfig.userId.orEmpty())
        }
    }

    /** Takes the applet's updated info into the running container; onFinAppInfoLoaded loads it. */
    fun updateAppInfo(finAppInfo: FinAppInfo) {
        // The whitelist is passed only if it is an ArrayList; any other list type becomes null
        // through the safe cast, and element types are not checked at runtime.
        container.initFinAppInfo(finAppInfo, container.extensionWhiteList as? ArrayList<String>, true)
    }

    /**
     * The applet's package and base library are in place: its service starts. A remote-debug
     * applet first opens its debug session, on the channel and relay servers its store info names.
     * A running applet restarts on the new files: its pages close and its service loads again.
     */
    fun launchApplet(applet: FinApplet) {
        FinAppTrace.d(TAG, "launchApplet ${applet.id}")
        activity.runOnUiThread {
            // On a first launch the service is not ready yet, so the restart only happens when a
            // service is already running.
            if (apiEngine.isServiceReady()) apiEngine.restartService()
            if (finAppInfo.appType == "remoteDebug") {
                val info = finAppInfo.info
                // Only String elements are kept; a missing or non-list value gives null.
                val serverUrls = (info?.get("serverUrls") as? List<*>)?.filterIsInstance<String>()
                RemoteDebugManager.enable(activity, info?.get("channelId") as? String, serverUrls)
            }
            // Prepare comes before finish, the same order startAppWithAction uses.
            container.prepareContainer()
            container.finishContainer()
        }
    }

    /**
     * A null applet is passed straight to the downloader.
     */
    fun removeOldArchives(applet: FinApplet?) {
        appletDownloader.removeOldArchives(applet)
    }

    fun startApp(finAppInfo: FinAppInfo) {
        // After loading, the event queue is reset with its default arguments; startAppQuiet passes
        // false twice instead.
        startAppWithAction(finAppInfo) {
            eventQueueManager.reset()
        }
    }

    fun updateAppletId(codeId: String, appId: String) {
        // The call runs inside the lambda given to the activity's AIDL helper; any exception is
        // printed and swallowed, and the lambda returns null.
        activity.invokeAidlServerApi("updateAppletId") {
            try {
                updateAppletId(codeId, appId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    private fun syncDomainCrts(organId: String) {
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        // Deep copies are changed, so stored entries keep their raw domain and encoded
        // certificate. A null result from loadAll ends in an empty list, which is still pushed to
        // the container.
        val domainCrts = storeManager.getOrganStore(organId).loadAll()?.map {
            it.deepCopy()
                .apply {
                    val domain = domain ?: ""
                    this.domain = domain.removePrefix("http://")
                        .removePrefix("https://")
                        .substringBefore("/")
                        .substringBefore(":")
                        .substringBefore("：")
                    val crt = crt ?: ""
                    val length = crt.length
                    // decodeKey is tried first and decodeKeyBySMx only if the result is null or
                    // blank; the result, possibly still null, replaces the certificate.
                    var decodeKey = licenseService.decodeKey(crt, length)
                    if (decodeKey.isNullOrBlank()) {
                        decodeKey = licenseService.decodeKeyBySMx(crt, length)
                    }
                    this.crt = decodeKey
                }
        } ?: emptyList()
        FinAppTrace.d(TAG, "syncDomainCrts \r\n $domainCrts")
        container.updateDomainCrts(organId, domainCrts)
    }

    /**
     * Loads the app only; unlike the start paths it does not prepare or finish the container.
     */
    open fun onFinAppInfoLoaded(finAppInfo: FinAppInfo) {
        // 加载小程序
        container.loadApp(finAppInfo)
        eventQueueManager.reset(false)
    }

    fun startAppQuiet(finAppInfo: FinAppInfo) {
        startAppWithAction(finAppInfo) {
            eventQueueManager.reset(false, false)
        }
    }

    fun showDialog(title: String, message: String) {
        eventQueueManager.showDialog(false, title, message)
    }

    open fun showErrorDialog(title: String, message: String) {
        eventQueueManager.showError(false, title, message)
    }

    fun getDomainCrts(organId: String) {
        val store = storeManager.getOrganStore(organId)
        // Builds a map from domain to normalized certificate and expiry flag. Entries with the
        // same domain, including null domains turned into "", collapse to the last one.
        val domainCrts = store.loadAll()?.associate {
            it.run {
                val domain = domain ?: ""
                val crt = CrtUtils.normalize(crt) ?: ""
                domain to ValidateDomainCrtValue(crt, expired)
            }
        }

        FinAppTrace.d(TAG, "getDomainCrts \r\n $domainCrts")

        // The store config is sent as JSON, and the request body is signed with the SDK secret and
        // crypt type before it is enqueued.
        AppletStoreApiProvider.getStoreApi()
            .getDomainCrt(gSon.toJson(finStoreConfig), DomainCrtReq(organId, domainCrts)
                .apply { generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType) })
            .enqueue(object : Callback<ApiResponse<String>> {
                // A failed request is only logged; the store and container stay as they were.
                override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) {
                    FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                    FinAppTrace.e(TAG, "getDomainCrts ${t.localizedMessage}")
                }

                override fun onResponse(
                    call: Call<ApiResponse<String>>,
                    response: Response<ApiResponse<String>>
                ) {
                    if (response.isSuccessful) {
                        val apiResponse = response.body() as ApiResponse<String>
                        FinAppTrace.d(TAG, "getDomainCrts \r\n $apiResponse")
                        val data = apiResponse.data
                        if (!data.isNullOrBlank()) {
                            val length = data.length
                            val licenseService =
                                FinoChatSDKCoreClient.getInstance().finoLicenseService()
                            // This tries the decoders in the reverse order from syncDomainCrts:
                            // SMx first, then decodeKey. If both give blank, it returns without
                            // changing anything.
                            var decodeValue = licenseService.decodeKeyBySMx(data, length)
                            if (decodeValue.isNullOrBlank()) {
                                decodeValue = licenseService.decodeKey(data, length)
                            }
                            if (decodeValue.isNullOrBlank()) {
                                return
                            }
                            var domainCrtListResp: DomainCrtListResp? = null
                            // A parse failure is printed and leaves the response null, so the
                            // store is not touched and no sync follows.
                            try {
                                domainCrtListResp =
                                    gSon.fromJson(
                                        decodeValue,
                                        DomainCrtListResp::class.java
                                    )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            if (domainCrtListResp != null) {
                                // Missing fields default to an empty domain, an empty certificate
                                // and not expired.
                                val domains = domainCrtListResp.domains?.map {
                                    DomainCrt(
                                        organId,
                                        it.domain ?: "",
                                        it.crt ?: "",
                                        it.expired ?: false
                                    )
                                }
                                // A blank certificate deletes that domain from the store, and any
                                // other value stores the entry; for example {domain "a", crt ""}
                                // removes "a".
                                domains?.forEach { domainCrt ->
                                    if (domainCrt.crt.isNullOrBlank()) {
                                        store.removeById(domainCrt.domain)
                                    } else {
                                        store.put(domainCrt)
                                    }
                                }
                                // Runs after any reply that parses, even when domains is null, so
                                // the container is refreshed from the store.
                                syncDomainCrts(organId)
                            }
                        }

                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")
                        val errorBody = response.errorBody()?.string()
                        // The error field of the parsed error body is used when it is not blank;
                        // otherwise the raw body is used, and it is only logged.
                        val errorMessage =
                            getResponseError(errorBody)?.error?.takeIf { it.isNotBlank() }
                                ?: errorBody
                        val throwable = Throwable(errorMessage)
                        FinAppTrace.e(TAG, "getDomainCrts ${throwable.localizedMessage}")
                    }
                }
            })
    }

    fun startAppWithAction(finAppInfo: FinAppInfo, action: () -> Unit) {
        // 加载小程序
        container.loadApp(finAppInfo)
        activity.runOnUiThread {
            container.prepareContainer()
            container.finishContainer()
        }
        action()
    }

    fun clearDomainCrts(organId: String) {
        // 清空证书
        val store = storeManager.getOrganStore(organId)
        val domainCrts = store.loadAll()
        FinAppTrace.d(TAG, "clearDomainCrts $domainCrts")
        // An empty or null store returns early, so no sync is pushed in that case.
        if (domainCrts.isNullOrEmpty()) {
            return
        }
        store.clear()
        syncDomainCrts(organId)
    }

    fun downloadAppletPackage(
        finApplet: FinApplet,
        params: FinAppInfo.StartParams?,
        callback: FinCallback<File>
    ) {
        val packages = finApplet.packages
        // 主包
        val mainPkg = packages?.find { it != null && it.name == "__APP__" }
        // 解析页面地址
        val pagePath = params?.pageURL?.let { MimeTypeUtils.normalizePath(it.removePrefix("/")) }
        val packageToDownload =
            if (!pagePath.isNullOrBlank()) {
                packages?.firstOrNull { pkg ->
                    pkg?.pages?.firstOrNull {
                        MimeTypeUtils.normalizePath(it) == pagePath
                    } != null
                }
            } else {
                null
            }
        // With no start page, or no package listing it, only the main package is downloaded; with
        // no main package either, the callback fails with code 11004.
        if (packageToDownload == null) {
            if (mainPkg == null) {
                callback.onError(11004, "No subpackage found")
            } else {
                appletDownloader.downloadSubpackage(finApplet, mainPkg, callback)
            }
            return
        }
        // An independent package is downloaded alone, without the main package.
        if (packageToDownload.independent == true) {
            appletDownloader.downloadSubpackage(finApplet, packageToDownload, callback)
            return
        }
        if (mainPkg == null) {
            appletDownloader.downloadSubpackage(finApplet, packageToDownload, callback)
            return
        }
        // The main package is downloaded first, and the target package follows whether that
        // succeeds or fails. Only the target's result reaches the caller's callback. For example,
        // a page in a package that is not independent loads "__APP__" first and then that package.
        appletDownloader.downloadSubpackage(finApplet, mainPkg, object : FinSimpleCallback<File>() {
            override fun onError(code: Int, message: String?) {
                appletDownloader.downloadSubpackage(finApplet, packageToDownload, callback)
            }

            override fun onSuccess(result: File) {
                appletDownloader.downloadSubpackage(finApplet, packageToDownload, callback)
            }
        })
    }

    private companion object {
        /**
         * Tag for every log line this controller writes under its own name.
         */
        const val TAG = "DownloadState"
    }
}
