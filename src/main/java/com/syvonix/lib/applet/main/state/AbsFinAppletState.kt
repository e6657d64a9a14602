/*
 * Base class for the applet home activity's states. It holds the activity, gives accessors for
 * config, data source, pages, loading page and event queue, and logs container lifecycle
 * callbacks. The container accessors look up activity.finAppletContainer on each call rather than
 * caching it, so they follow whatever container the activity holds at that moment.
 * onContainerDestroy forwards to onDestroy, so subclasses clean up by overriding onDestroy and
 * calling super to keep the trace.
 */
package com.syvonix.lib.applet.main.state

import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.google.gson.GsonBuilder

abstract class AbsFinAppletState(
    internal val activity: FinAppHomeActivity
) : FinAppState {

    /**
     * Default Gson with no custom adapters, built on first use and reused by this state.
     */
    internal val gson by lazy {
        GsonBuilder().create()
    }

    /**
     * Resolved on first access, so the activity's content view with R.id.root must already exist;
     * the cast throws if that view is not a RelativeLayout.
     */
    internal val root by lazy {
        activity.findViewById<View>(R.id.root) as RelativeLayout
    }

    /**
     * Runs during construction, yet getName already reports the concrete subclass because
     * this::class resolves the runtime class.
     */
    init {
        Log.d("AbsFinAppletState", "${getName()} init")
    }

    fun getActivity(): FinAppHomeActivity = activity

    final override fun getName(): String = this::class.java.simpleName


    fun getAppConfig() = getContainer().getAppConfig()

    fun getContainerDelegate() = getContainer().getAppDataSource()

    fun getApiEngine() = getEventQueueManager().getUiHost()

    fun getCapsuleView() = getContainer().getCapsuleView()

    fun getFinAppConfig() = getContainer().getFinAppConfig()

    fun getFinAppInfo() = getContainer().getFinAppInfo()

    /**
     * Read on every call, so the accessors above and the property forms below never hold a stale
     * container.
     */
    fun getContainer() = activity.finAppletContainer

    fun getEventQueueManager() = getContainer().getEventQueueManager()

    fun getEventQueue() = getEventQueueManager().getLauncher()

    fun getStoreConfig() = getContainer().getStoreConfig()

    fun getLoadingPage() = getContainer().getLoadingPage()

    fun getPageManager() = getContainer().getPageManager()

    // The property forms the subclasses read.
    internal val appConfig get() = getAppConfig()
    internal val containerDelegate get() = getContainerDelegate()
    internal val apiEngine get() = getApiEngine()
    internal val capsuleView get() = getCapsuleView()
    internal val finAppConfig get() = getFinAppConfig()
    internal val finAppInfo get() = getFinAppInfo()
    internal val container get() = getContainer()
    internal val eventQueueManager get() = getEventQueueManager()
    internal val eventQueue get() = getEventQueue()
    internal val finStoreConfig get() = getStoreConfig()
    /**
     * Asserts non-null, so reading loadingPage throws NullPointerException when the container has
     * no loading page; getLoadingPage returns the nullable value instead.
     */
    internal val loadingPage get() = getLoadingPage()!!
    internal val pageManager get() = getPageManager()

    open fun onCreate() {
        FinAppTrace.d("AbsFinAppletState","AbsFinAppletState onCreate")
    }

    override fun onContainerStart() {
        FinAppTrace.d("AbsFinAppletState","AbsFinAppletState onContainerStart")
    }

    override fun onContainerResume() {
        FinAppTrace.d("AbsFinAppletState","AbsFinAppletState onContainerResume")
    }

    override fun onContainerPause() {
        FinAppTrace.d("AbsFinAppletState","AbsFinAppletState onContainerPause")
    }

    override fun onContainerStop() {
        FinAppTrace.d("AbsFinAppletState","AbsFinAppletState onContainerStop")
    }

    /**
     * The only container callback that does more than log: it calls onDestroy after tracing.
     */
    override fun onContainerDestroy() {
        FinAppTrace.d("AbsFinAppletState","AbsFinAppletState onContainerDestroy")
        onDestroy()
    }

    override fun onContainerCreate() {
        FinAppTrace.d("AbsFinAppletState","AbsFinAppletState onContainerCreate")
    }

    open fun onDestroy(){
        FinAppTrace.d("AbsFinAppletState","AbsFinAppletState onDestroy")
    }
}
