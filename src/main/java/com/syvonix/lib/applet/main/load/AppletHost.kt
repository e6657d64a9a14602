/*
 * Describes the host that runs an applet. It finishes the applet, sets foreground and navigation
 * state, shows toasts and dialogs, evaluates scripts and dispatches events. It also receives the
 * Android activity lifecycle and result callbacks. AppletLoadHandler gets the downloader and state
 * manager through getStore and getLauncher.
 */
package com.syvonix.lib.applet.main.load

import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.component.AppletComponent
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.state.FinAppStateManager

interface AppletHost : OnEventListener {

    fun finish()

    fun setForeground(foreground: Boolean)

    /**
     * AppletLoadHandler.reset passes false for both arguments when it hides the host navigation.
     */
    fun setNavigationVisible(visible: Boolean, requestLayout: Boolean)

    fun bindAppletInfo(appInfo: FinAppInfo?)

    fun clearAll()

    fun isAppletOpened(appInfo: FinAppInfo): Boolean

    fun setAppletFlag(appId: String, success: Boolean)

    fun showToast(success: Boolean, title: String)

    fun showDialog(confirm: Boolean, title: String, content: String)

    fun showDialogForResult(confirm: Boolean, title: String, content: String)

    /**
     * do not do anything until applint info is bound
     */
    fun runIfInitialized(callback: (AppletHost?) -> Unit, onNoInit: (() -> Unit)? = null)

    fun getStore(): AppletDownloader

    fun getLauncher(): FinAppStateManager

    fun getComponent(): AppletComponent

    fun dispatchEvent(packName: String, subscribe: String)

    //applet event listener
    fun onFinAppletEvent(
            appId: String, name: String? = null, timestamp: Long = System.currentTimeMillis(),
            success: Boolean = false, params: Map<String, Any>? = null)

    fun evaluateScript(eventName: String?, script: String, type: Int, callback: ValueCallback<String>?)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback)

    fun onDestroy()

    fun onNewIntent(intent: Intent?)

    fun onPause()

    fun onResume()

    fun onStart()

    fun onStop()
}
