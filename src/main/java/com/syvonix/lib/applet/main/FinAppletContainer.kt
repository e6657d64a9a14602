package com.syvonix.lib.applet.main

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.appservice.AppServiceView
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.component.AppletComponent
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.download.AppletSyncManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.PageChangeListener
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.console.VConsoleManager
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.PageInfo
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.utils.NetworkStateListener
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Holds one running applet: its config and info, its own config file, its context, the service
 * layer, the pages, the loading page and the capsule. The states drive it.
 */
class FinAppletContainer(private val activity: FinAppHomeActivity) : AppletComponent {

    private lateinit var finAppConfig: FinAppConfig
    private lateinit var finAppInfo: FinAppInfo
    var extensionWhiteList: List<String>? = null
        private set
    private val appConfig = AppConfig()
    private val finAppContext by lazy { FinAppContextInner(this, activity) }
    private val host = FinAppletHost(activity)
    private val runtimeHolder by lazy { AppletRuntimeHolder(activity) }
    private var loadingPage: IFinAppletLoadingPage? = null
    private var pageManager: PageManager? = null
    private var sessionId = ""
    private var singleTask = false
    private var singleProcess = false
    private var appletKilled = false
    private var uiMode = 0

    val apisManager by lazy { ApisManager(activity) }

    /** The service layer, there from the first load of the applet on. */
    internal var appService: AppServiceView? = null
        private set

    val appletManager = AppletManager()

    /** Gets the applet's packages from its store. */
    inner class AppletManager {
        val downloader by lazy { AppletDownloader(activity.application, finAppConfig, getStoreConfig()) }
    }

    /** What the states ask of the service layer. */
    val serviceHost = ServiceHost()

    val rootDir: String?
        get() = activity.filesDir.absolutePath

    val currentPageManager: PageManager?
        get() = pageManager

    fun isInitialized() = ::finAppInfo.isInitialized

    fun initFinAppConfig(config: FinAppConfig) {
        finAppConfig = config
    }

    fun initFinAppInfo(info: FinAppInfo, whiteList: ArrayList<String>?, fromUpdate: Boolean) {
        finAppInfo = info
        extensionWhiteList = whiteList
        appConfig.bind(activity, info)
        FinAppTrace.d(TAG, "initFinAppInfo ${info.appId} fromUpdate=$fromUpdate")
    }

    fun getFinAppConfig() = finAppConfig

    fun getFinAppInfo() = finAppInfo

    fun getAppConfig() = appConfig

    fun getStoreConfig() = finAppInfo.finStoreConfig

    fun getFinAppContext(): FinAppContext = finAppContext

    /** Hands over the applet's own config; its values are there once it is initialised. */
    fun requestAppConfig(callback: AppConfigCallback) = callback.onAppConfigLoaded(appConfig)

    interface AppConfigCallback {
        fun onAppConfigLoaded(config: AppConfig)
    }

    fun getHost() = host

    fun getEventQueueManager() = host

    fun getEventRecorder() = host

    fun getAppDataSource() = runtimeHolder

    fun getPageManager() = pageManager

    fun getLoadingPage() = loadingPage

    fun setLoadingPage(page: IFinAppletLoadingPage) {
        loadingPage = page
    }

    fun getConfigJson(): String = gSon.toJson(getStoreConfig())

    fun getSessionId() = sessionId

    fun updateSessionId(sessionId: String) {
        this.sessionId = sessionId
    }

    fun setSingleTask(singleTask: Boolean) {
        this.singleTask = singleTask
    }

    fun isSingleTask() = singleTask

    fun setSingleProcess(singleProcess: Boolean) {
        this.singleProcess = singleProcess
    }

    fun isSingleProcess() = singleProcess

    fun setAppletKilled(killed: Boolean) {
        appletKilled = killed
    }

    fun getActivityHolder() = activityHolder

    private val activityHolder = ActivityHolder()

    /** Keeps the activity the applet runs in without holding it past its life. */
    class ActivityHolder {
        private var activity: WeakReference<Activity>? = null

        fun attach(activity: Activity) {
            this.activity = WeakReference(activity)
        }

        fun get(): Activity? = activity?.get()
    }

    fun getCapsuleView(): CapsuleView = activity.findViewById<CapsuleView>(R.id.capsuleView)!!

    fun isCloseButtonHidden() = false

    /** The more menu, with the host's items for the current page. */
    fun getMoreMenu(): android.app.Dialog? = MoreMenuHelper.createMoreMenu(activity)

    /** The capsule's close button: the host hears of it, and the applet closes. */
    fun onNavigationBarCloseButtonClicked() {
        FinAppClient.appletHandler.onNavigationBarCloseButtonClicked(getAppId())
        closeApplet()
    }

    fun getOrientation(): Int = activity.resources.configuration.orientation

    fun getViewController() = viewController

    private val viewController = ViewController()

    /** Shows or hides the applet's navigation bar. */
    inner class ViewController {
        fun setNavigationVisible(visible: Boolean, requestLayout: Boolean) {
            getCapsuleView().visibility = if (visible) View.VISIBLE else View.GONE
            if (requestLayout) activity.findViewById<View>(R.id.root)?.requestLayout()
        }
    }

    /** Whether the applet shows its first page, with nothing to go back to. */
    fun isTopPage() = (pageManager?.pageCount ?: 0) <= 1

    fun onWindowCreated() {
        pageManager = PageManager(activity, activity.findViewById<FrameLayout>(R.id.fin_applet_page_container)!!)
        pageManager!!.getPageContainer().addOnLayoutChangeListener(PageChangeListener(activity))
        if (VConsoleManager.isSupported(activity)) {
            activity.findViewById<ViewGroup>(R.id.root)!!.addView(vConsole.getView())
        }
    }

    fun updateUiMode(uiMode: Int) {
        this.uiMode = uiMode
        val dark = uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        appService?.setWebViewBackgroundColor(if (dark) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
    }

    fun prepareLoadingPage() {
        loadingPage?.let { page ->
            page.loadingLayout.visibility = View.VISIBLE
            page.failureLayout.visibility = View.GONE
        }
    }

    /** The network change receiver the cold start registers. */
    fun getNetworkReceiver() = networkReceiver

    private val networkReceiver = NetworkReceiver()

    class NetworkReceiver : BroadcastReceiver() {
        private var listener: NetworkStateListener? = null

        fun setOnNetworkChangedListener(listener: NetworkStateListener) {
            this.listener = listener
        }

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                listener?.onNetworkChanged(
                    NetworkUtils.isNetworkConnected(context), NetworkUtils.getNetworkType(context) ?: "none"
                )
            }
        }
    }

    /** Hands the host's subscribe replies and cookie changes to the service layer. */
    fun getServiceSubscribeReceiver(): BroadcastReceiver = serviceSubscribeReceiver

    private val serviceSubscribeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            host.notifyServiceSubscribeHandler(
                intent.getStringExtra("event") ?: intent.action, intent.getStringExtra("params") ?: "{}",
                intent.getIntExtra("viewId", 0)
            )
        }
    }

    fun updateDomainCrts(organId: String, domainCrts: List<DomainCrt>) {
        finAppContext.domainCrtChecker.setDomainCrts(domainCrts)
    }

    /** Whether the applet's files are in place in its run folder for its first page. */
    private var synced = false
    private var finishPending = false

    /**
     * The applet's package is downloaded: take its info and put its files in place (the whole
     * package unzipped, or the packages its first page needs), then read its own config.
     */
    fun loadApp(info: FinAppInfo) {
        initFinAppInfo(info, extensionWhiteList as? ArrayList<String>, true)
        synced = false
        AppletSyncManager().syncApplet(activity, info, object : FinSimpleCallback<Any>() {
            override fun onSuccess(result: Any?) {
                val preloadController = runtimeHolder.getPreloadController()
                if (!preloadController.isPreloadEnabled()) {
                    onSynced()
                    return
                }
                val path = info.startParams?.pageURL?.takeIf { it.isNotBlank() } ?: appConfig.rootPath
                preloadController.getPackages(path, object : FinSimpleCallback<List<Package>>() {
                    override fun onSuccess(result: List<Package>?) = activity.runOnUiThread { onSynced() }

                    override fun onError(code: Int, error: String?) = activity.runOnUiThread {
                        host.onGetPackageFailed(path, null, code, error)
                    }
                })
            }

            override fun onError(code: Int, error: String?) {
                host.getErrorHandler().onError(Error(code, "", error.orEmpty()), true)
            }
        })
    }

    private fun onSynced() {
        appConfig.bind(activity, finAppInfo)
        synced = true
        if (finishPending) {
            finishPending = false
            activity.stateManager.enterRestarting()
        }
    }

    fun launchApplet(info: FinAppInfo) {
        loadApp(info)
    }

    fun start(info: FinAppInfo) {
        loadApp(info)
        prepareContainer()
        finishContainer()
    }

    /** Creates the service layer once. */
    fun prepareContainer() {
        if (appService == null) {
            val service = AppServiceView(activity, host, apisManager)
            activity.findViewById<ViewGroup>(R.id.root)!!.addView(service, 0, ViewGroup.LayoutParams(0, 0))
            appService = service
        }
    }

    /** Loads the service layer, once the applet's files are in place: the state for that takes over. */
    fun finishContainer() {
        if (synced) activity.stateManager.enterRestarting() else finishPending = true
    }

    fun clearContent() {
        pageManager?.getPageContainer()?.removeAllViews()
    }

    fun publishEvent(event: String, params: String, toService: Boolean, callback: ValueCallback<String>?) {
        if (toService) host.subscribeHandler(event, params, 0, callback)
        else host.notifyPageSubscribeHandler(event, params, null)
    }

    /** A page published an event: it goes to the service layer, naming the page. */
    fun onPagePublish(page: PageCore, event: String, params: String) {
        host.notifyServiceSubscribeHandler(event, params, page.pageWebView.viewId)
    }

    fun openPage(route: String?, isReLaunch: Boolean) {
        pageManager?.openPage(route, isReLaunch)
    }

    fun getEventHandlers() = eventHandlers

    private val eventHandlers = EventHandlers()

    /** What the service layer's own lifecycle events lead to. */
    inner class EventHandlers {
        private val serviceEventHandler = ServiceEventHandler()

        fun getServiceEventHandler() = serviceEventHandler
    }

    inner class ServiceEventHandler {
        fun onServiceStart(listener: com.syvonix.lib.applet.interfaces.OnEventListener, params: String?) {
            host.trackEvent("service_start")
        }

        /** The service layer is up: the applet launches to its first page. */
        fun onServiceReady(listener: com.syvonix.lib.applet.interfaces.OnEventListener, params: String?) {
            host.trackEvent("service_ready")
            activity.stateManager.enterRunState(false)
        }
    }

    fun getAppId() = finAppInfo.appId

    /** Who asks the host, when this applet opens another: the applet, by its id and type. */
    fun callerId() = finAppInfo.appId

    fun callerType() = finAppInfo.appType.orEmpty()

    fun getAppType() = finAppInfo.appType

    fun getCurrentPage() = pageManager?.currentPageInfo

    /** Runs the block on the page of the stack whose web view has this id, if there is one. */
    fun invokeOnPage(webViewId: Int, block: (PageInfo) -> Unit) {
        pageManager?.getPage(webViewId)?.let(block)
    }

    /** A route asked for from outside the applet's JS (a web-view's page); params as the route API takes them. */
    fun navigate(callback: ICallback, event: String, params: String) {
        pageManager?.navigate(event, JSONObject(params), callback) ?: callback.onFail()
    }

    fun canNavigateBack() = (pageManager?.pageCount ?: 0) > 1

    /** Calls one of the applet's APIs from native code, answered through [callback] (the one caller calls async). */
    fun invokeApi(event: String, params: String, sync: Boolean, callback: ICallback) =
        apisManager.invoke(event, params, callback)

    /** The tab bar's badge at [index]; null text removes it. */
    fun setTabBarBadge(index: Int, text: String?) {
        pageManager?.currentPageInfo?.setTabBarBadge(index, text)
    }

    /** The height of the applet's navigation bar, where its capsule sits. */
    fun getNavigationBarHeight() = activity.capsuleLayout.height

    /**
     * The applet's console, where its checker lets it have one. On a first start the framework and
     * its console.js come after the window, so the console joins the root, over the whole window,
     * when first asked for.
     */
    internal fun getVConsole() = vConsole.also {
        if (it.getView().parent == null) activity.findViewById<ViewGroup>(R.id.root)!!
            .addView(it.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    internal fun getVConsoleInterceptor() = vConsole

    private val vConsole by lazy { VConsoleManager(activity) }

    fun getCurrentPageUrl(): String? = pageManager?.currentPageInfo?.currentPageCore?.path

    fun closeApplet() {
        activity.stateManager.enterClosing(host, null)
    }

    fun exitApplet() {
        activity.stateManager.enterDestroying(host, null)
    }

    fun onResume() = apisManager.onResume()

    fun onPause() = apisManager.onPause()

    fun onNewIntent(intent: Intent?) = apisManager.onNewIntent(intent)

    fun onDestroy() {
        apisManager.onDestroy()
    }

    /** The service layer as the states drive it. */
    inner class ServiceHost {

        fun isServiceReady() = appService?.isServiceReady() == true

        /** Ready to take the applet's calls: service loaded, version checked, package loaded. */
        fun isReady() = isServiceReady()

        fun prepareService() {
            prepareContainer()
            appService?.preLoad()
        }

        fun retryService() {
            appService?.preLoad()
        }

        /** The applet restarts: its pages close, and its service is to load again. */
        fun restartService() {
            pageManager?.clear()
            appService?.setServiceReady(false)
        }

        fun loadServiceWith(startParams: FinAppInfo.StartParams?) {
            appService?.setStartParams(startParams)
            appService?.start()
        }
    }

    companion object {
        private const val TAG = "FinAppletContainer"
    }
}
