/*
 * Defines how an applet host moves between lifecycle states. Each enter method swaps in a new
 * current state, and dispatchEvent moves between download and unzip steps by event name. The
 * default query methods classify whatever `state` currently holds by its runtime type.
 */
package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.callback.AppletEventCallback
import com.syvonix.lib.applet.main.state.resultstate.ErrorState
import com.syvonix.lib.applet.main.state.resultstate.PageErrorState
import com.syvonix.lib.applet.main.state.resultstate.PageState
import com.syvonix.lib.applet.main.servicestate.DestroyingState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.PageCore

interface FinAppStateManager {

    fun enterPage(startType: String, pagePath: String)

    fun enterError(errorModel: Error, packageErrorEnable: Boolean)

    /**
     * True only while the current state is an ErrorState; a PageErrorState does not count.
     */
    fun isErrorState(): Boolean {
        return state is ErrorState
    }

    /**
     * Every state outside the page, error and page-error result types counts as running. The
     * checks use `is`, so subclasses of those three also count as not running.
     */
    fun isRunningApplet(): Boolean {
        return state !is PageState &&
                state !is ErrorState &&
                state !is PageErrorState
    }

    fun isLoadingState(): Boolean {
        return state is DestroyingState
    }

    fun dispatchEvent(event: String)

    fun enterLoadingApplet(
        finAppInfo: FinAppInfo,
        finAppletEventCallback: AppletEventCallback
    )

    fun enterLaunchingApplet(
        finAppInfo: FinAppInfo,
        finAppletEventCallback: AppletEventCallback
    )

    fun enterPreparingApplet(
        finAppInfo: FinAppInfo,
        finAppletEventCallback: AppletEventCallback
    )

    fun enterLocalApplet(
        finAppInfo: FinAppInfo,
        localApplet: FinApplet,
        finAppletEventCallback: AppletEventCallback
    )

    fun enterRunState(loadingComplete: Boolean)

    fun enterSuspended()

    fun enterRestarting()

    fun enterStopping()

    fun enterClosing(eventListener: OnEventListener, eventData: String?)

    fun enterDestroying(eventListener: OnEventListener, eventData: String?)

    fun enterPageError(pageCore: PageCore, errorModel: Error)

    val state: FinAppState

}
