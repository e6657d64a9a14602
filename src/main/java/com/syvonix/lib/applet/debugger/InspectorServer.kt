package com.syvonix.lib.applet.debugger

import android.content.Context
import com.facebook.stetho.Stetho
import com.facebook.stetho.inspector.DevtoolsSocketHandler
import com.facebook.stetho.server.AddressNameHelper
import com.facebook.stetho.server.LocalSocketServer
import com.facebook.stetho.server.ProtocolDetectingSocketHandler
import com.facebook.stetho.server.ServerManager

/**
 * Starts the in-process inspector that the remote debugger's "network" target reaches: Stetho's
 * devtools server with its default modules, on the "_ide_remote" local socket rather than the one
 * Chrome discovers.
 */
object InspectorServer {

    @JvmStatic
    fun initialize(context: Context) {
        val handler = ProtocolDetectingSocketHandler(context)
        handler.addHandler(
            ProtocolDetectingSocketHandler.AlwaysMatchMatcher(),
            DevtoolsSocketHandler(context, Stetho.defaultInspectorModulesProvider(context).get())
        )
        ServerManager(LocalSocketServer("ide", AddressNameHelper.createCustomAddress("_ide_remote"), handler)).start()
    }
}
