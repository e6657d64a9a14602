package com.syvonix.lib.applet.service.j2v8

import com.alexii.j2v8debugger.ScriptSourceProvider
import com.syvonix.lib.applet.appservice.AppServiceView

/** The V8 service engine in debug mode: the debugger sees each script the service runs. */
internal class J2V8DebugEngine(appService: AppServiceView) : J2V8AsyncEngine(appService), ScriptSourceProvider {

    private val scripts = LinkedHashMap<String, String>()

    override fun executeScriptDeferred(js: String, deferred: Boolean) {
        scripts["script${scripts.size}"] = js
        super.executeScriptDeferred(js, deferred)
    }

    override fun getSource(scriptId: String) = scripts[scriptId].orEmpty()

    override fun getAllScriptIds() = scripts.keys.toList()
}
