/*
 * Launch-lifecycle entry points that each take the applet's FinAppInfo. AppletLoadHandler maps
 * each one to a state-manager step or a container reset.
 */
package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.client.FinAppInfo

internal interface AppletLaunchCallback {

    fun load(finAppInfo: FinAppInfo)

    fun start(finAppInfo: FinAppInfo)

    fun open(finAppInfo: FinAppInfo)

    fun restart(finAppInfo: FinAppInfo)

    fun resume(finAppInfo: FinAppInfo)

    fun reset(finAppInfo: FinAppInfo)

    fun release(finAppInfo: FinAppInfo)
}
