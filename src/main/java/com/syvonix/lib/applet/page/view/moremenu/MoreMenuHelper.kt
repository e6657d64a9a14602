package com.syvonix.lib.applet.page.view.moremenu

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject

/**
 * The capsule's more menu: sharing the page, when the page offers it, the items the host
 * registers for the applet, and the applet's about screen. What the user picks of the first two
 * goes to the host's applet handler.
 */
object MoreMenuHelper {

    private const val TAG = "MoreMenuHelper"

    /** The menu for the current page: its share item, then the host's items, then about. */
    fun createMoreMenu(activity: FinAppHomeActivity): Dialog {
        val appId = activity.finAppletContainer.getAppId()
        val items = FinAppClient.appletHandler.getRegisteredMoreMenuItems(appId).orEmpty()
        val share = activity.currentPage?.isShareMenuShown == true
        val titles = (if (share) listOf(activity.getString(R.string.fin_applet_share)) else emptyList()) + items.map { it.title } +
            activity.getString(R.string.fin_applet_about)
        return AlertDialog.Builder(activity)
            .setItems(titles.toTypedArray()) { _, which ->
                if (share && which == 0) {
                    invokeForwardMenuAction(activity, null, null, null, "menu")
                } else if (which == titles.lastIndex) {
                    goToAboutPage(activity)
                } else {
                    val item = items[which - if (share) 1 else 0]
                    val appInfo = if (item.type == MoreMenuType.ON_MINI_PROGRAM) getShareInfo(activity, "menu") else null
                    invokeForwardMenuAction(activity, item.id, appInfo, null, "menu")
                }
            }
            .create()
    }

    /**
     * Hands the applet's share to the host: to the registered item [menuItemId], or, without one,
     * as the host's shareAppMessage. [from] says whether a menu or a button asked.
     */
    fun invokeForwardMenuAction(activity: FinAppHomeActivity, menuItemId: String?, appInfo: String?, bitmap: Bitmap?, from: String) {
        val callback = object : IAppletHandler.IAppletCallback {
            override fun onFailure() {
                FinAppTrace.e(TAG, "the host could not take the share of ${menuItemId ?: "shareAppMessage"}")
            }
        }
        val handler = FinAppClient.appletHandler
        if (menuItemId == null) {
            handler.shareAppMessage(appInfo ?: getShareInfo(activity, from), bitmap, callback)
        } else {
            val path = activity.currentPage?.pagePath.orEmpty()
            handler.onRegisteredMoreMenuItemClicked(activity.finAppletContainer.getAppId(), path, menuItemId, appInfo, bitmap, callback)
        }
    }

    /** The applet and the page to share: {appId, appTitle, appAvatar, params: {path, title, desc, from}}. */
    private fun getShareInfo(activity: FinAppHomeActivity, from: String): String {
        val info = activity.mFinAppInfo
        val params = JSONObject()
            .put("path", activity.currentPage?.pagePath.orEmpty())
            .put("title", info.appTitle.orEmpty())
            .put("desc", info.appDescription.orEmpty())
            .put("from", from)
        return JSONObject()
            .put("appId", info.appId)
            .put("appTitle", info.appTitle.orEmpty())
            .put("appAvatar", info.appAvatar.orEmpty())
            .put("params", params)
            .toString()
    }

    /** The about screen of the running applet, from its info. */
    private fun goToAboutPage(activity: FinAppHomeActivity) {
        val info = activity.mFinAppInfo
        activity.startActivity(Intent(activity, AboutAppletActivity::class.java)
            .putExtra("appTitle", info.appTitle)
            .putExtra("appAvatar", info.appAvatar)
            .putExtra("appVersion", info.appVersion)
            .putExtra("groupName", info.groupName))
    }

    /** The feedback the user gives on the applet and its page, for the host. */
    fun goToFeedbackPage(activity: FinAppHomeActivity, onFeedback: (Bundle) -> Unit) {
        val info = activity.mFinAppInfo
        onFeedback(Bundle().apply {
            putString("appId", info.appId)
            putString("appTitle", info.appTitle)
            putString("path", activity.currentPage?.pagePath)
        })
    }
}
