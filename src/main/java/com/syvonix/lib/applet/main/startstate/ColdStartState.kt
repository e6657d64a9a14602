/*
 * Runs the first launch of an applet inside the home activity. startApp reads the config and the
 * app info from the launch intent as JSON, and finishes the activity if either is unusable. It
 * then sets up logging, inflates the layout, styles the window and shows the loading page. Only
 * after that does it call the base onCreate. Then it either checks the session, registers
 * receivers and launches the event queue, or hands an error passed in the intent to the error
 * handler. Both paths end by reporting the created applet to the server process over AIDL.
 */
package com.syvonix.lib.applet.main.startstate

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Process
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.display.applyWindowStyle
import com.syvonix.lib.applet.ext.display.getRequestHandlers
import com.syvonix.lib.applet.display.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.display.screenOrientation
import com.syvonix.lib.applet.display.setStatusBarTransparent
import com.syvonix.lib.applet.ipc.AppCreateParams
import com.syvonix.lib.applet.main.AppSessionHelper
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.log_delegate.FinAppLog
import com.syvonix.lib.applet.modules.log_delegate.FinAppProcessMonitor
import com.syvonix.lib.applet.net.request.RequestHandler
import com.syvonix.lib.applet.sdk.event.helper.IntentDispatcher
import com.syvonix.lib.applet.utils.NetworkStateListener
import com.syvonix.lib.applet.utils.applyDarkMode
import com.syvonix.lib.applet.utils.currentTheme
import com.syvonix.lib.applet.utils.initAppletDirs
import com.syvonix.xlog.XLog

/**
 * Cold start: parses the launch intent, sets up the window and starts loading the applet.
 */
internal class ColdStartState(activity: FinAppHomeActivity) : BaseStartState(activity) {

    companion object {
        private const val TAG = "ColdStartState"
    }

    override fun onCreate() {
        // The base onCreate is not called here; startApp calls it only after the intent is parsed
        // and the window is set up, and not at all when parsing fails.
        startApp()
    }

    private fun startApp() {
        val intent = activity.intent
        // App info is parsed only after the config parses. Either failure has already finished the
        // activity, so startup just stops.
        if (!parseAppConfig(intent) || !parseAppInfo(intent)) {
            return
        }
        // Both flags default to false when the extras are absent.
        container.setSingleTask(intent.getBooleanExtra("isSingleTask", false))
        container.setSingleProcess(intent.getBooleanExtra("isSingleProcess", false))
        val appId = finAppInfo.appId
        AppSessionHelper.register(appId, activity)

        // Logging is configured from the parsed config, so this block must follow parseAppConfig.
        XLog.getInstance().init(activity, appId, finAppConfig.xLogDir)
        XLog.getInstance().setLogLevel(finAppConfig.logLevel)
        XLog.getInstance().setLogMaxAliveSec(finAppConfig.logMaxAliveSec)

        FinAppLog.init(finAppConfig)
        FinAppProcessMonitor.init(finAppConfig)

        FinAppTrace.d(TAG, String.format("Applet [%s] open", appId))

        activity.finAppletContainer.getActivityHolder().attach(activity)
        logLaunchTiming()
        // setupWindow works on views such as capsuleLayout and root, so the content view is set
        // first.
        activity.setContentView(R.layout.fin_applet_activity_app_home)

        setupWindow()
        super.onCreate()

        // An Error parcel under the "error" extra skips the normal launch path and goes to the
        // error handler.
        val e = getStartError(intent)
        if (e == null) {
            checkSessionId(intent)
            (getRequestHandlers()[appId] as RequestHandler?)?.apply {
                setCustomDownloader(appId)
            }
            registerReceivers()
            IntentDispatcher.dispatchIntent(activity)
            eventQueueManager.launch(finAppInfo)
        } else {
            eventQueueManager.getErrorHandler().onError(e, false)
        }
        // Runs on both branches, so the server process hears about the applet even when startup
        // carried an error.
        notifyAppCreate()
    }

    /**
     * Sends the process id, task id, session id, applet identity and task/process flags to the
     * server process; null optional fields are sent as empty strings.
     */
    private fun notifyAppCreate() {
        val appId = finAppInfo.appId
        val sessionId = container.getSessionId()
        FinAppTrace.d(TAG, "onAppCreate : $appId, $sessionId")
        activity.invokeAidlServerApi("onAppCreate") {
            onAppCreate(
                AppCreateParams(
                    Process.myPid(), activity.taskId, sessionId, finAppInfo.codeId, appId,
                    finAppInfo.appType ?: "", finAppInfo.appVersion ?: "", finAppInfo.md5 ?: "",
                    finAppInfo.finStoreConfig.storeName ?: "",
                    finAppInfo.frameworkVersion ?: "", container.isSingleTask(),
                    container.isSingleProcess()
                )
            )
        }
    }

    /**
     * Compares the intent's session id (empty if absent) with the one the server process reports.
     * On a mismatch, an applet bound to the main process is marked killed and must be closed
     * through a dialog; otherwise the container adopts the server's session id.
     */
    private fun checkSessionId(intent: Intent) {
        val extraSessionId = intent.getStringExtra("sessionId") ?: ""
        activity.invokeAidlServerApi("getSessionId") {
            val sessionId = getSessionId()
            FinAppTrace.d(
                TAG,
                "sessionId:$sessionId,extraSessionId:$extraSessionId, ${extraSessionId == sessionId}"
            )
            if (sessionId != extraSessionId) {
                if (finAppConfig.isBindAppletWithMainProcess) {
                    container.setAppletKilled(true)
                    FinAppTrace.d(TAG, "onAppCreate,different sessionId ,kill process")
                    val appId = finAppInfo.appId
                    onAppletKilled(appId)
                    // The config's notice text is used if set, else a built-in message. The dialog
                    // cannot be cancelled, so its button is the only way out; it finishes the
                    // applet and exits the container.
                    AlertDialog.Builder(activity)
                        .setMessage(
                            finAppConfig.killAppletProcessNotice
                                ?: "APP已被关闭，小程序无法单独使用，请您重新打开APP再使用小程序。"
                        )
                        .setPositiveButton("确定") { _, _ ->
                            finishApplet(appId)
                            container.exitApplet()
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    activity.finAppletContainer.updateSessionId(sessionId)
                }
            }
        }
    }

    private fun getStartError(intent: Intent): Error? {
        return intent.getParcelableExtra("error")
    }

    /**
     * Gson returns null for a missing extra, and a parse exception is caught and turned into null.
     * Either way the activity finishes and false is returned.
     */
    private fun parseAppConfig(intent: Intent): Boolean {
        val finAppConfig = try {
            gson.fromJson<FinAppConfig>(
                intent.getStringExtra("finAppConfig"),
                FinAppConfig::class.java
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        finAppConfig ?: run {
            Log.e(TAG, "Invalid finAppConfig, start applet failed.")
            activity.finish()
            return false
        }
        container.initFinAppConfig(finAppConfig)
        return true
    }

    /**
     * Same pattern as parseAppConfig, plus a non-empty appId check. On success the applet
     * directories are initialised for the store name and appId before the info and extension white
     * list reach the container.
     */
    private fun parseAppInfo(intent: Intent): Boolean {
        val finAppInfo = try {
            gson.fromJson<FinAppInfo>(
                intent.getStringExtra("finAppInfo"),
                FinAppInfo::class.java
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val whiteList = intent.getStringArrayListExtra("finAppExtensionWhiteList")
        finAppInfo ?: run {
            FinAppTrace.e("Invalid finAppInfo, start applet failed.")
            activity.finish()
            return false
        }
        if (finAppInfo.appId.isNullOrEmpty()) {
            FinAppTrace.e(TAG, "Invalid appId, start applet failed.")
            activity.finish()
            return false
        }
        initAppletDirs(activity, finAppInfo.finStoreConfig.storeName, finAppInfo.appId)
        container.initFinAppInfo(finAppInfo, whiteList, false)
        return true
    }

    /**
     * Both receivers are registered with broadcastPermission. The cookie actions carry the appId
     * as a suffix, so only this applet's broadcasts match them; the callback-handler action has no
     * suffix.
     */
    private fun registerReceivers() {
        val networkMonitor = container.getNetworkReceiver()
        activity.registerReceiver(
            container.getNetworkReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
            broadcastPermission(activity), null
        )
        networkMonitor.setOnNetworkChangedListener(object : NetworkStateListener {
            override fun onNetworkChanged(isConnected: Boolean, networkType: String) {
                // Connectivity changes are forwarded to the event queue along with the network
                // type.
                eventQueueManager.onNetworkChanged(isConnected, networkType)
            }
        })

        val appId = finAppInfo.appId
        val filter = IntentFilter("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER")
        filter.addAction("ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE.$appId")
        filter.addAction("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.$appId")
        activity.registerReceiver(
            container.getServiceSubscribeReceiver(), filter, broadcastPermission(activity), null
        )
    }

    private fun setupToolbar() {
        // Button visibility follows the container's close-button flag.
        capsuleView.setButtonsVisible(false, !container.isCloseButtonHidden())
        capsuleView.setOnMoreButtonClickListener { container.getMoreMenu()?.show() }
        capsuleView.setOnCloseButtonClickListener { container.onNavigationBarCloseButtonClicked() }
        // In the dark theme the capsule buttons switch to the light style only when the config
        // auto-adapts dark mode and keeps the default loading layout.
        if (currentTheme(activity) == "dark") {
            val uiConfig = finAppConfig.uiConfig
            if (uiConfig?.isAutoAdaptDarkMode == true && uiConfig.loadingLayoutCls == null) {
                capsuleView.setButtonStyle("light")
            }
        }
    }

    private fun setupWindow() {
        activity.capsuleLayout.apply {
            // Pads the capsule by the top window inset, except in container orientation 2, where
            // top padding is zero. For example, an inset of 72 px gives padding 72 in orientation
            // 1 and 0 in orientation 2. The insets are returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val top = insets.systemWindowInsetTop
                v.setPadding(paddingLeft, if (container.getOrientation() == 2) 0 else top, paddingRight, paddingBottom)
                insets
            }
        }
        activity.applyWindowStyle()

        val mDelegate = activity.delegate
        applyDarkMode(mDelegate, finAppConfig.uiConfig)

        // Float-mode windows skip orientation and status-bar handling. The requested orientation
        // defaults to portrait, and the bar colour follows the theme: black for dark, white
        // otherwise.
        if (!finAppConfig.isFloatModel) {
            val requestOrientation = activity.intent
                .getIntExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            activity.requestedOrientation = requestOrientation
            val color = if (currentTheme(activity) == "dark") {
                Color.BLACK
            } else {
                Color.WHITE
            }
            // Orientation 1 gets a transparent status bar and 2 goes full screen; any other value
            // leaves the window as is.
            when (activity.screenOrientation) {
                1 -> {
                    activity.window.setStatusBarTransparent(null, color)
                }
                2 -> {
                    activity.window.fullScreenOnBySystemUiFlags(null, color)
                }
            }
        }
        activity.configFloatWindow(root)
        setupToolbar()
        showLoadingLayout()
        container.onWindowCreated()
        // Falls back to 0x10 when resources or the configuration are unavailable.
        val uiMode = activity.resources?.configuration?.uiMode ?: 0x10
        container.updateUiMode(uiMode)
    }

    private fun showLoadingLayout() {
        // The loading page must be created and attached before the container prepares it and it is
        // made visible.
        setupLoadingLayout()
        container.prepareLoadingPage()
        loadingPage.loadingLayout.visibility = View.VISIBLE
    }

    private fun setupLoadingLayout() {
        val uiConfig = finAppConfig.uiConfig
        // Instantiates the configured loading page class by name, falling back to the default. The
        // class needs a public Context constructor and must implement IFinAppletLoadingPage, or
        // reflection or the cast throws.
        val loadingLayoutCls = uiConfig?.loadingLayoutCls ?: FinAppletDefaultLoadingPage::class.java.name
        val awtSplashLayout = Class.forName(loadingLayoutCls).getConstructor(Context::class.java)
            .newInstance(activity) as IFinAppletLoadingPage
        container.setLoadingPage(awtSplashLayout)

        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        // Inserted at child index 1, so it draws above root's first child and below any later
        // children.
        root.addView(loadingPage, 1, params)
    }

}
