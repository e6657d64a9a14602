/*
 * Home-screen controller that watches the applet loading page, turns its view events into loading
 * callbacks, and fetches the app config when the activity starts. onStarted requests or reuses the
 * AppConfig, registers the controller as a page change listener, and hooks attachListener onto the
 * loading page. Attachment starts loading and installs layoutListener, which reports an error when
 * the failure layout becomes visible; detachment is reported as success. Subclasses override the
 * open hooks and the empty page callbacks.
 */
package com.syvonix.lib.applet.adaptive

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.page.PageInfo
import com.syvonix.lib.applet.utils.MainHandler

open class MainAdaptive(val homeActivity: FinAppHomeActivity) : BaseAdaptive(homeActivity),
    PageManager.PageChangeListener, PageInfo.PageEventListener {
    private var loadingVisibility = 0
    private var failureVisibility = 0
    lateinit var appConfig: AppConfig

    /**
     * Both this getter and rootLayout throw NullPointerException when the container has no loading
     * page or no R.id.root view.
     */
    val loadingPage: IFinAppletLoadingPage
        get() {
            return homeActivity.finAppletContainer.getLoadingPage()!!
        }

    override fun onPageEntered(page: PageInfo) {
    }

    override fun onPageChanged(page: PageInfo, topPage: PageInfo) {
    }

    override fun onPageNavigated(page: PageInfo, toUrl: String, fromUrl: String) {
    }

    val rootLayout: ViewGroup
        get() {
            return homeActivity.findViewById<RelativeLayout>(R.id.root)!!
        }

    /**
     * Fires at most once per attach, because the stored value becomes VISIBLE on the first error
     * and is reset only on attach. E.g. stored GONE, layout sees VISIBLE: onLoadingError runs and
     * VISIBLE is stored, so later passes, even after a GONE-then-VISIBLE cycle, stay silent.
     */
    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val failureVisibility = loadingPage.failureLayout.visibility
            if (failureVisibility != this@MainAdaptive.failureVisibility) {
                if (failureVisibility == View.VISIBLE) {
                    onLoadingError()
                    this@MainAdaptive.failureVisibility = failureVisibility
                }
            }
        }
    }

    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            loadingVisibility = loadingPage.loadingLayout.visibility
            failureVisibility = loadingPage.failureLayout.visibility
            onLoadingStart()
            v?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Leaving the window counts as a successful load, whether or not an error was reported
            // earlier.
            onLoadingSuccess()
            onDetached()
            v?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        }
    }

    open fun onLoadingStart() {
        FinAppTrace.d(TAG, "onAppletLoadingStart")
    }

    open fun onLoadingSuccess() {
        FinAppTrace.d(TAG, "onAppletLoadingSuccess")
    }

    open fun onLoadingError() {
        FinAppTrace.d(TAG, "onAppletLoadingError")
    }

    open fun onAppConfigReady(appConfig: AppConfig) {

    }

    open fun onDetached() {
    }

    override fun onStarted() {
        // The isInitialized check keeps the first start from reading the unset lateinit appConfig;
        // later starts reuse the stored config.
        if (!::appConfig.isInitialized) {
            homeActivity.finAppletContainer.requestAppConfig(object : FinAppletContainer.AppConfigCallback {
                override fun onAppConfigLoaded(config: AppConfig) {
                    // Page listener registration is posted to MainHandler rather than run inside
                    // the config callback; if the page manager is null, nothing is registered.
                    MainHandler.get().post {
                        val pageManager = homeActivity.finAppletContainer.getPageManager()
                        pageManager?.addPageChangeListener(this@MainAdaptive)
                    }
                    config.addOnInitializeCallback {
                        appConfig = it
                        onAppConfigReady(it)
                    }
                }
            })
        } else {
            appConfig.addOnInitializeCallback {
                appConfig = it
                onAppConfigReady(it)
            }
        }
        loadingPage.addOnAttachStateChangeListener(attachListener)
    }

    companion object MainAdaptiveCompanion {
        private const val TAG = "MainAdaptive"
    }
}
