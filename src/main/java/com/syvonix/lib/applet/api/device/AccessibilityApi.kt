/*
 * Answers checkIsOpenAccessibility with an object holding one boolean, open. open is true only
 * when accessibility and touch exploration are both on and at least one enabled service gives
 * spoken feedback. A missing AccessibilityManager, either switch off, or an empty service list all
 * give false.
 */
package com.syvonix.lib.applet.api.device

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback

import org.json.JSONObject

class AccessibilityApi(context: Context) : BaseApi(context) {

    companion object {
        private const val ACTION_CHECK_IS_OPEN_ACCESSIBILITY = "checkIsOpenAccessibility"
    }

    override fun apis(): Array<String> {
        return arrayOf(ACTION_CHECK_IS_OPEN_ACCESSIBILITY)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            ACTION_CHECK_IS_OPEN_ACCESSIBILITY -> {
                checkAccessibility(callback)
            }
        }
    }

    private fun checkAccessibility(callback: ICallback) {
        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE)
                as? AccessibilityManager
        val a11yEnabled = accessibilityManager?.isEnabled ?: false
        val explorationEnabled = accessibilityManager?.isTouchExplorationEnabled
                ?: false
        // The service list is fetched only when both switches are on. Otherwise it stays null,
        // which isNullOrEmpty turns into open false.
        val accessibilityServices = if (a11yEnabled && explorationEnabled) {
            accessibilityManager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
        } else {
            null
        }

        val result = JSONObject()
                .put("open", !accessibilityServices.isNullOrEmpty())

        FinAppTrace.d("InnerApi", "checkIsOpenAccessibility res : $result")
        callback.onSuccess(result)
    }
}
