/*
 * Implements keyboard-related bridge events for the applet's home activity. updateInput forwards
 * the whole param JSON to the text editor of the page matching webviewId. hideKeyboard and
 * showKeyboard delegate to KeyboardUtils and SoftInputAdjuster and report success after acting.
 * getSelectedTextRange reads the current page's selection.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.SoftInputAdjuster
import com.syvonix.lib.applet.utils.KeyboardUtils
import org.json.JSONObject

class KeyboardModule(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    companion object {
        private const val TAG = "KeyboardModule"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "hideKeyboard",
            "getSelectedTextRange",
            "updateInput",
            "showKeyboard"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event=$event params=$param")
        when (event) {
            "updateInput" -> {
                // Unlike the optInt used for the alert events, getInt throws JSONException when
                // webviewId is missing or not numeric.
                val webviewId = param.getInt("webviewId")
                activity.finAppletContainer.invokeOnPage(webviewId) {
                    it.currentPageCore.updateTextEditor(param.toString())
                    // Success is reported only from inside the block that runs for the matched
                    // page.
                    callback.onSuccess(apiOk(event))
                }
            }
            "hideKeyboard" -> {
                hideKeyboard(callback)
            }
            "getSelectedTextRange" -> {
                sendSelectedTextRange(callback)
            }
            "showKeyboard" -> {
                showKeyboard(callback)
            }
        }
    }

    private fun sendSelectedTextRange(callback: ICallback) {
        // The range is a pair. A null result, from no current page or no selection, leads to
        // onFail; otherwise a range such as (3, 7) is sent as {"start":3,"end":7}.
        val range = activity.currentPage?.selectedTextRange
        if (range == null) {
            callback.onFail()
        } else {
            callback.onSuccess(JSONObject().put("start", range.first).put("end", range.second))
        }
    }

    private fun hideKeyboard(callback: ICallback) {
        // Success is returned with null data right after the hide request, with no check of the
        // keyboard state.
        KeyboardUtils.hideSoftInput(activity)
        callback.onSuccess(null)
    }

    private fun showKeyboard(callback: ICallback) {
        // The context is cast safely here, so a context that is not a FinAppHomeActivity ends in
        // onFail instead of an exception.
        val activity = context as? FinAppHomeActivity
        if (activity == null) {
            callback.onFail()
            return
        }
        // After toggling, success is reported; only a non-activity context reports
        // failure.
        SoftInputAdjuster.toggleSoftInput(activity)
        callback.onSuccess(null)
    }

}
