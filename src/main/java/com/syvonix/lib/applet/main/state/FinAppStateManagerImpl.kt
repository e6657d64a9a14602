/*
 * Holds the single current FinAppState for one FinAppHomeActivity and replaces it on each
 * transition request. Each enter method builds the new state bound to the activity, logs the old
 * and new pair with the app id through printDifference, then assigns it to `state`. Most of them
 * then call onCreate on it. enterPage, enterError and dispatchEvent only assign, without calling
 * onCreate. The volatile field lets reads on other threads see the latest assigned state.
 */
package com.syvonix.lib.applet.main.state

import android.util.Log
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.callback.AppletEventCallback
import com.syvonix.lib.applet.main.downloadstate.AppletUpdateChecker
import com.syvonix.lib.applet.main.downloadstate.UnzipSubPackageState
import com.syvonix.lib.applet.main.downloadstate.GetAppletInfoState
import com.syvonix.lib.applet.main.downloadstate.UnzipFrameworkState
import com.syvonix.lib.applet.main.downloadstate.LocalAppletLauncher
import com.syvonix.lib.applet.main.downloadstate.NormalDownloadState
import com.syvonix.lib.applet.main.downloadstate.RemoteAppletLauncher
import com.syvonix.lib.applet.main.downloadstate.DownloadAppletState
import com.syvonix.lib.applet.main.downloadstate.DownloadSubPackageState
import com.syvonix.lib.applet.main.downloadstate.DownloadFrameworkState
import com.syvonix.lib.applet.main.downloadstate.GetFrameworkInfoState
import com.syvonix.lib.applet.main.downloadstate.UnzipAppletState
import com.syvonix.lib.applet.main.state.resultstate.ErrorState
import com.syvonix.lib.applet.main.state.resultstate.PageErrorState
import com.syvonix.lib.applet.main.state.resultstate.PageState
import com.syvonix.lib.applet.main.servicestate.AppLaunchState
import com.syvonix.lib.applet.main.servicestate.ClosingState
import com.syvonix.lib.applet.main.servicestate.DestroyingState
import com.syvonix.lib.applet.main.servicestate.ServiceLoadingState
import com.syvonix.lib.applet.main.startstate.AppletLaunchState
import com.syvonix.lib.applet.main.startstate.ColdStartState
import com.syvonix.lib.applet.main.startstate.WarmStartState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.xlog.printDifference

internal class FinAppStateManagerImpl(private val activity: FinAppHomeActivity) :
    FinAppStateManager {

    /**
     * Starts as an AppletLaunchState; the custom setter logs the name of each state assigned
     * afterwards.
     */
    @Volatile
    override var state: FinAppState = AppletLaunchState(
        activity = activity
    )
        set(value) {
            field = value
            Log.d(
                    "FinAppletStateManager",
                    "currentFinAppletState is ${field.name}"
            )
        }

    /**
     * Looked up through the activity's container on every access rather than cached. It is used
     * here only to supply the app id to printDifference.
     */
    private val appContext: FinAppContext
        get() = activity.finAppletContainer.getFinAppContext()

    /**
     * A property initializer does not go through the custom setter, so the initial state's name is
     * logged here explicitly.
     */
    init {
        Log.d(
                "FinAppletStateManager",
                "currentFinAppletState is ${state.name}"
        )
    }

    override fun enterPreparingApplet(
            finAppInfo: FinAppInfo,
            finAppletEventCallback: AppletEventCallback
    ) {
        val finAppState =
                LocalAppletLauncher(
                    activity = activity,
                    appInfo = finAppInfo,
                    finAppletEventCallback = finAppletEventCallback
                )
        printDifference(this, appContext.appId, state, finAppState)
        // Assigned before onCreate runs, so any code reading `state` during onCreate already sees
        // the new state rather than the previous one.
        state = finAppState
        finAppState.onCreate()
    }

    /**
     * Same sequence as enterPreparingApplet, but installs a RemoteAppletLauncher.
     */
    override fun enterLoadingApplet(
            finAppInfo: FinAppInfo,
            finAppletEventCallback: AppletEventCallback
    ) {
        val finAppState =
                RemoteAppletLauncher(
                    activity = activity,
                    appInfo = finAppInfo,
                    finAppletEventCallback = finAppletEventCallback
                )
        printDifference(this, appContext.appId, state, finAppState)
        state = finAppState
        finAppState.onCreate()
    }

    /**
     * Also hands the already stored FinApplet to AppletUpdateChecker alongside the app info.
     */
    override fun enterLocalApplet(
            finAppInfo: FinAppInfo,
            localApplet: FinApplet,
            finAppletEventCallback: AppletEventCallback
    ) {
        val finAppState =
                AppletUpdateChecker(
                    activity = activity,
                    appInfo = finAppInfo,
                    local = localApplet,
                    finAppletEventCallback = finAppletEventCallback
                )
        printDifference(this, appContext.appId, state, finAppState)
        state = finAppState
        finAppState.onCreate()
    }

    override fun enterLaunchingApplet(
            finAppInfo: FinAppInfo,
            finAppletEventCallback: AppletEventCallback
    ) {
        val finAppState =
                NormalDownloadState(
                    activity = activity,
                    appInfo = finAppInfo,
                    finAppletEventCallback = finAppletEventCallback
                )
        printDifference(this, appContext.appId, state, finAppState)
        state = finAppState
        finAppState.onCreate()
    }

    /**
     * Maps a progress event name to a freshly built download or unzip state. No onCreate is called
     * for these, so construction plus assignment is the whole transition.
     */
    override fun dispatchEvent(event: String) {
        val finAppState = when (event) {
            "unzip_framework_start" -> UnzipFrameworkState(activity)
            "unzip_sub_package_start" -> UnzipSubPackageState(activity)
            "download_framework_start" -> DownloadFrameworkState(activity)
            "download_applet_start" -> DownloadAppletState(activity)
            "get_applet_info_start" -> GetAppletInfoState(activity)
            "get_framework_info_start" -> GetFrameworkInfoState(activity)
            "unzip_applet_start" -> UnzipAppletState(activity)
            "download_sub_package_start" -> DownloadSubPackageState(activity)
            else -> {
                // An unrecognised event yields the current state object itself, which makes the
                // comparison below false and leaves both the state and the log untouched. For
                // example, "download_applet_start" yields a new DownloadAppletState, while any
                // other string yields `state`.
                state
            }
        }
        // `!=` uses equals, so the same instance is skipped. A newly built state is assigned
        // unless its class defines equals so that it matches the current one.
        if (state != finAppState) {
            printDifference(this, appContext.appId, state, finAppState)
            state = finAppState
        }
    }

    /**
     * enterSuspended, enterRestarting and enterStopping take no arguments and build their state
     * from the activity alone.
     */
    override fun enterSuspended() {
        val finAppState = WarmStartState(
                activity
        )
        printDifference(this, appContext.appId, state, finAppState)
        state = finAppState
        finAppState.onCreate()
    }

    override fun enterRestarting() {
        val finAppState = ServiceLoadingState(
                activity
        )
        printDifference(this, appContext.appId, state, finAppState)
        state = finAppState
        finAppState.onCreate()
    }

    override fun enterStopping() {
        val finAppState = ColdStartState(
                activity
        )
        printDifference(this, appContext.appId, state, finAppState)
        state = finAppState
        finAppState.onCreate()
    }

    /**
     * ClosingState here and DestroyingState below both receive the listener and the optional event
     * data; a null eventData is passed through unchanged.
     */
    override fun enterClosing(eventListener: OnEventListener, eventData: String?) {
        val finAppState = ClosingState(
                activity,
                eventListener,
                eventData
        )
        printDifference(this, appContext.appId, state, finAppState)
        state = finAppState
        finAppState.onCreate()
    }

    override fun enterDestroying(eventListener: OnEventListener, eventData: String?) {
        val finAppState = DestroyingState(
                activity,
                eventListener,
                eventData
        )
        printDifference(this, appContext.appId, state, finAppState)
        state = finAppState
        finAppState.onCreate()
    }

    /**
     * The affected PageCore and error model are given to PageErrorState before its onCreate runs.
     */
    override fun enterPageError(pageCore: PageCore, errorModel: Error) {
        val finAppState =
                PageErrorState(
                    activity = activity,
                    pageCore = pageCore,
                    error = errorModel
                )
        printDifference(this, appContext.appId, state, finAppState)
        state = finAppState
        finAppState.onCreate()
    }

    /**
     * loadingComplete is forwarded as AppLaunchState's isReLaunch flag, so true builds an
     * AppLaunchState with isReLaunch = true.
     */
    override fun enterRunState(loadingComplete: Boolean) {
        val finAppState = AppLaunchState(
                activity = activity,
                isReLaunch = loadingComplete
        )
        printDifference(this, appContext.appId, state, finAppState)
        state = finAppState
        finAppState.onCreate()
    }

    /**
     * Unlike most enter methods, this one only records and logs the PageState; no onCreate is
     * called on it.
     */
    override fun enterPage(startType: String, pagePath: String) {
        val finAppState = PageState(activity, startType, pagePath)
        printDifference(this, appContext.appId, state, finAppState)
        state = finAppState
    }

    /**
     * Also assigned without onCreate; packageErrorEnable is passed to ErrorState as is.
     */
    override fun enterError(errorModel: Error, packageErrorEnable: Boolean) {
        val finAppState = ErrorState(
                activity,
                error = errorModel,
                packageErrorEnable = packageErrorEnable
        )
        printDifference(this, appContext.appId, state, finAppState)
        state = finAppState
    }
}
