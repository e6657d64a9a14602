/*
 * Defines what each service engine provides on top of IBridge: lifecycle hooks, package loading,
 * start params and script evaluation. AppServiceView calls initialize when it is constructed and
 * onDestroy when it detaches.
 */
package com.syvonix.lib.applet.appservice

import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.rest.model.Package

/**
 *  Fin小程序的服务模块的jsSdk实现方式的接口
 */
internal interface ServiceEngine : IBridge {
    fun initialize()

    fun start()

    fun preLoad()

    fun onDestroy()

    fun getEngineType(): String

    fun loadPackages(packages: List<Package>, resultCallback: ValueCallback<String>)

    fun setStartParams(params: FinAppInfo.StartParams?)

    fun setWebViewBackgroundColor(colorId: Int)

    fun evaluateJavascript(script: String?, resultCallback: ValueCallback<String>?)

    fun evaluateJavascriptLogged(js: String, verbose: Boolean = true)
}
