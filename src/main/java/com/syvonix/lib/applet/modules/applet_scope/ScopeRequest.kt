package com.syvonix.lib.applet.modules.applet_scope

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/** The scopes one call needs; with alwaysRequest the user is asked each time, whatever was answered. */
class ScopeRequest {

    val scopes = ArrayList<String>()

    var alwaysRequest = false
        private set

    fun addScope(scope: String) {
        scopes.add(scope)
    }

    fun addScope(bean: AppletScopeBean) = addScope(bean.scope)

    fun setAlwaysRequest(alwaysRequest: Boolean) {
        this.alwaysRequest = alwaysRequest
    }
}
