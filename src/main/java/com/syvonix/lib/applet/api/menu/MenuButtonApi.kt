/*
 * Answers the applet's menu button rect query. It finds the current page's button container in the
 * host activity and lets MenuHandler measure it for both orientations.
 */
package com.syvonix.lib.applet.api.menu

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class MenuButtonApi(mActivity: Activity) : BaseApi(mActivity) {
    /**
     * Created lazily on the first rect request, so an instance that never receives one builds no
     * handler.
     */
    private val menuHandler by lazy { MenuHandler(mActivity) }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            // Any other event falls through with no callback at all.
            EVENT_GET_MENU_BUTTON_BOUNDING_CLIENT_RECT -> reportMenuRect(callback)
            else -> {
            }
        }
    }


    override fun apis(): Array<String> {
        return arrayOf(EVENT_GET_MENU_BUTTON_BOUNDING_CLIENT_RECT)
    }

    private fun reportMenuRect(callback: ICallback) {
        // Fails when the context is not a FinAppHomeActivity, when there is no current page, or
        // when that page has no button container.
        val oldBuildActivity = context as? FinAppHomeActivity
        if (oldBuildActivity == null) {
            callback.onFail()
            return
        }
        val container = oldBuildActivity.finAppletContainer.getCurrentPage()
        val buttonContainer = container?.buttonContainer
        if (buttonContainer == null) {
            callback.onFail()
            return
        }
        val jsonObject = menuHandler.getMenuButtonRect(buttonContainer)
        callback.onSuccess(jsonObject)
    }

    companion object {
        private const val EVENT_GET_MENU_BUTTON_BOUNDING_CLIENT_RECT =
            "getMenuButtonBoundingClientRect"
    }
}
