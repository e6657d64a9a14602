package com.syvonix.lib.applet.modules.applet_scope

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.syvonix.lib.applet.R

/**
 * The user's answers, per applet, to the scopes it asks for. A scope not yet answered is asked for
 * in a dialog, and the answer is kept.
 */
class AppletScopeManager(private val context: Context, private val appId: String) {

    private val prefs = context.getSharedPreferences("fin_applet_scope_$appId", Context.MODE_PRIVATE)

    /** Answers true only when the user allows every scope of [request]. */
    fun requestScope(request: ScopeRequest, callback: (Boolean) -> Unit) {
        if (request.scopes.any { prefs.contains(it) && !prefs.getBoolean(it, false) }) {
            callback(false)
            return
        }
        val unanswered = request.scopes.filterNot { prefs.contains(it) }
        if (unanswered.isEmpty()) {
            callback(true)
            return
        }
        val activity = context as? Activity
        if (activity == null || activity.isFinishing) {
            callback(false)
            return
        }
        fun answer(allow: Boolean) {
            prefs.edit().apply { unanswered.forEach { putBoolean(it, allow) } }.apply()
            callback(allow)
        }
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.fin_applet_scope_request, unanswered.joinToString()))
            .setCancelable(false)
            .setPositiveButton(R.string.fin_applet_scope_allow) { _, _ -> answer(true) }
            .setNegativeButton(R.string.fin_applet_scope_deny) { _, _ -> answer(false) }
            .show()
    }
}
