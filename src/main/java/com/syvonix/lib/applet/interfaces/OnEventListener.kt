package com.syvonix.lib.applet.interfaces

import android.webkit.ValueCallback
import com.syvonix.lib.applet.rest.model.Package

/** What the service layer and the pages tell the running applet. */
interface OnEventListener {

    /** The service publishes an event to the pages it names (all of them when null). */
    fun notifyPageSubscribeHandler(event: String?, params: String?, viewIds: IntArray?)

    fun notifyWebSubscribeHandler(event: String?, params: String?, viewIds: IntArray?)

    /** A page or the SDK sends an event to the service, naming the page it concerns. */
    fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int)

    /** A page needs the service to load these packages' code first. */
    fun notifyServiceLoadPackageJs(packages: List<Package>, callback: ValueCallback<String>)

    fun onLaunchCalled()

    fun onApplyUpdate()

    fun onGetPackageFailed(path: String, pack: Package?, code: Int, msg: String?)

    fun onServiceLoading()
}
