package com.syvonix.lib.applet.modules.applet_scope

import android.app.AlertDialog
import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/** The scopes one applet asked the user for, and the answers, kept per applet on the device. */
class AppletScopeManager(private val context: Context, appId: String) {

    private val preferences = context.getSharedPreferences("fin_applet_scope_$appId", Context.MODE_PRIVATE)

    private fun status(scope: String) = preferences.getInt(scope, AppletScopeBean.STATUS_UNSET)

    /** The scopes the user answered; with [all], the unasked ones too. */
    fun getAppletScopeList(all: Boolean): List<AppletScopeBean> = AppletScopeBean.SCOPES.keys
        .map { AppletScopeBean(it, status(it)) }
        .filter { all || it.status != AppletScopeBean.STATUS_UNSET }

    /** The scope as the SDK knows it, or null for one it doesn't. */
    fun isScopeValid(scope: String): String? = scope.takeIf { it in AppletScopeBean.SCOPES }

    fun setScopeStatus(scope: String, allow: Boolean) {
        preferences.edit()
            .putInt(scope, if (allow) AppletScopeBean.STATUS_ALLOW else AppletScopeBean.STATUS_DENY)
            .apply()
    }

    /**
     * Allowed when every scope is: a refused one stays refused; the user is asked, in turn, for each
     * one not answered yet (or for each one, with alwaysRequest), and the answers are kept.
     */
    fun requestScope(request: ScopeRequest, callback: (Boolean) -> Unit) {
        if (!request.alwaysRequest && request.scopes.any { status(it) == AppletScopeBean.STATUS_DENY }) {
            return callback(false)
        }
        ask(request.scopes.filter { request.alwaysRequest || status(it) == AppletScopeBean.STATUS_UNSET }, callback)
    }

    private fun ask(scopes: List<String>, callback: (Boolean) -> Unit) {
        val scope = scopes.firstOrNull() ?: return callback(true)
        val description = AppletScopeBean.SCOPES[scope]?.let { context.getString(it) } ?: scope
        AlertDialog.Builder(context)
            .setMessage(context.getString(R.string.fin_applet_scope_request, description))
            .setCancelable(false)
            .setPositiveButton(R.string.fin_applet_scope_allow) { _, _ ->
                setScopeStatus(scope, true)
                ask(scopes.drop(1), callback)
            }
            .setNegativeButton(R.string.fin_applet_scope_deny) { _, _ ->
                setScopeStatus(scope, false)
                callback(false)
            }
            .show()
    }
}
