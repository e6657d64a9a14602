package com.syvonix.lib.applet.modules.applet_scope

/** The scopes (such as "scope.userLocation") one API call needs the user to grant the applet. */
class ScopeRequest {

    val scopes = mutableListOf<String>()

    fun addScope(scope: String) {
        scopes.add(scope)
    }
}
