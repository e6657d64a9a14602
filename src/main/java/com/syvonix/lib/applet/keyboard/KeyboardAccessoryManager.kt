/*
 * Keeps one KeyboardAccessoryView per input id inside a shared KeyboardDismissLayout and answers
 * each insert, update or remove request through the page's callback handler. JSON params are
 * parsed with Gson: a blank string or a parse exception reports failure and stops, and otherwise
 * the parsed inputId selects a view. Update and remove also require the stored view's params id to
 * match, which findKeyboardAccessoryView checks. The map and the layout's children are changed
 * together, and the layout's visibility is the gate that getMaxVisibleHeight checks before
 * measuring any view.
 */
package com.syvonix.lib.applet.keyboard

import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.screenOrientation
import com.syvonix.lib.applet.display.SizeUtils
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.page.PageCore
import com.google.gson.Gson

class KeyboardAccessoryManager(
    private val pageCore: PageCore,
    private val keyboardAccessoryLayout: KeyboardDismissLayout
) : KeyboardAccessoryHandler {

    /**
     * Maps inputId to its view. There is at most one view per input id, because insert drops any
     * existing entry before adding a new one.
     */
    private val keyboardAccessories: MutableMap<Long, KeyboardAccessoryView> by lazy {
        mutableMapOf<Long, KeyboardAccessoryView>()
    }
    private val context: Context by lazy {
        pageCore.context
    }
    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * Hides and empties the layout and clears the map together, so no inputId is left pointing at
     * a detached view.
     */
    override fun onDestroy() {
        keyboardAccessoryLayout.visibility = View.GONE
        keyboardAccessoryLayout.removeAllViews()
        keyboardAccessories.clear()
    }

    override fun insertKeyboardAccessory(index: Int, paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(
            TAG,
            "insertKeyboardAccessory $index, $paramsJson, $callbackId"
        )
        // Null or whitespace-only params fail early, and the message embeds the raw value, for
        // example "Params is null".
        if (paramsJson.isNullOrBlank()) {
            sendApiFailure(callbackId, "insertKeyboardAccessory", "Params is $paramsJson")
            return
        }
        var keyboardAccessoryParams: KeyboardAccessoryParams? = null
        try {
            keyboardAccessoryParams = gson.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendApiFailure(callbackId, "insertKeyboardAccessory", e.localizedMessage)
        }
        // A parse exception leaves the params null after the catch has already sent the failure,
        // so this return avoids a second callback.
        if (keyboardAccessoryParams == null) {
            return
        }

        // An accessory with the same inputId is removed first, so inserting it again
        // replaces it.
        getKeyboardAccessoryView(keyboardAccessoryParams.inputId)?.let {
            keyboardAccessoryLayout.removeView(it)
            keyboardAccessories.remove(keyboardAccessoryParams.inputId)
        }

        val keyboardAccessoryView = KeyboardAccessoryView(context, keyboardAccessoryParams)

        // Full width, content height and pinned to the bottom of the shared FrameLayout, so
        // showAtBottomMargin can lift the view with a bottom margin. Once the view is attached,
        // applyStyle replaces the height with the style height.
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        lp.gravity = Gravity.BOTTOM

        keyboardAccessoryLayout.addView(keyboardAccessoryView, lp)
        val inputId = keyboardAccessoryParams.inputId
        keyboardAccessories[inputId] = keyboardAccessoryView
        sendApiSuccess(callbackId, "insertKeyboardAccessory")
        // The index doubles as the bottom margin. For example, an index of 300 shows the view at
        // once, 300 px above the layout's bottom, while 0 or a negative index leaves it added but
        // not shown. The show result, which is false in landscape, is ignored.
        if (index > 0) {
            showKeyboardAccessory(inputId, index)
        }
    }

    override fun getKeyboardAccessoryView(inputId: Long): KeyboardAccessoryView? {
        return keyboardAccessories[inputId]
    }

    override fun updateKeyboardAccessory(paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(
            TAG,
            "updateKeyboardAccessory $paramsJson, $callbackId"
        )
        if (paramsJson.isNullOrBlank()) {
            sendApiFailure(callbackId, "updateKeyboardAccessory", "Params is $paramsJson")
            return
        }
        var keyboardAccessoryParams: KeyboardAccessoryParams? = null
        try {
            keyboardAccessoryParams = gson.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendApiFailure(callbackId, "updateKeyboardAccessory", e.localizedMessage)
        }
        if (keyboardAccessoryParams == null) {
            return
        }
        // The lookup fails unless the stored view for this inputId also carries the same params
        // id.
        val keyboardAccessoryView = findKeyboardAccessoryView(keyboardAccessoryParams)
        if (keyboardAccessoryView == null) {
            sendApiFailure(
                callbackId,
                "updateKeyboardAccessory",
                "The keyboard-accessory was not found"
            )
            return
        }
        // updateParams may leave the view unchanged, and success is reported either way.
        keyboardAccessoryView.updateParams(keyboardAccessoryParams)

        sendApiSuccess(callbackId, "updateKeyboardAccessory")
    }

    override fun removeKeyboardAccessory(paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(
            TAG,
            "removeKeyboardAccessory $paramsJson, $callbackId"
        )
        if (paramsJson.isNullOrBlank()) {
            sendApiFailure(callbackId, "removeKeyboardAccessory", "Params is $paramsJson")
            return
        }
        var keyboardAccessoryParams: KeyboardAccessoryParams? = null
        try {
            keyboardAccessoryParams = gson.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendApiFailure(callbackId, "removeKeyboardAccessory", e.localizedMessage)
        }
        if (keyboardAccessoryParams == null) {
            return
        }
        val keyboardAccessoryView = findKeyboardAccessoryView(keyboardAccessoryParams)
        if (keyboardAccessoryView == null) {
            sendApiFailure(
                callbackId,
                "removeKeyboardAccessory",
                "The keyboard-accessory was not found"
            )
            return
        }
        keyboardAccessoryLayout.removeView(keyboardAccessoryView)
        keyboardAccessories.remove(keyboardAccessoryParams.inputId)

        // The layout is hidden only when the last accessory leaves, and the remaining views keep
        // their own visibility.
        if (keyboardAccessories.isEmpty()) {
            keyboardAccessoryLayout.visibility = View.GONE
        }
        sendApiSuccess(callbackId, "removeKeyboardAccessory")
    }

    override fun showKeyboardAccessory(inputId: Long, bottomMargin: Int): Boolean {
        val keyboardAccessoryView = keyboardAccessories[inputId]
        if (keyboardAccessoryView != null) {
            // 工具条仅在竖屏状态下可用
            if (context.screenOrientation != Configuration.ORIENTATION_PORTRAIT) {
                return false
            }
            // The parent must be made visible too, since hide, remove and onDestroy can set it to
            // GONE.
            keyboardAccessoryLayout.visibility = View.VISIBLE
            keyboardAccessoryView.showAtBottomMargin(bottomMargin)
            return true
        }
        return false
    }

    override fun hideKeyboardAccessory(inputId: Long) {
        // The whole layout goes GONE even for an unknown inputId, which hides every other
        // accessory with it.
        keyboardAccessoryLayout.visibility = View.GONE
        keyboardAccessories[inputId]?.hide()
    }

    fun findKeyboardAccessoryView(params: KeyboardAccessoryParams): KeyboardAccessoryView? {
        val keyboardAccessory = getKeyboardAccessoryView(params.inputId)
        // Both ids must agree. With no stored view, the check passes only if params.id is null,
        // and then the null view is returned, so the result is null either way.
        if (keyboardAccessory?.params?.id == params.id) {
            return keyboardAccessory
        }
        return null
    }

    override fun getMaxVisibleHeight(): Int {
        if (keyboardAccessoryLayout.visibility != View.VISIBLE) {
            return 0
        }
        if (keyboardAccessories.isEmpty()) {
            return 0
        }
        // With one entry the loop is skipped and that entry stands. With more entries, hidden
        // views count as 0 and only a strictly taller view replaces the current pick. For example,
        // heights 80 (visible), 120 (hidden) and 60 (visible) pick the 80 view.
        val iterator = keyboardAccessories.iterator()
        var maxItem: Map.Entry<Long, KeyboardAccessoryView>? = null
        if (iterator.hasNext()) {
            maxItem = iterator.next()
            if (iterator.hasNext()) {
                var maxHeight = if (maxItem.value.visibility == View.VISIBLE) maxItem.value.height else 0
                do {
                    val item = iterator.next()
                    val h = if (item.value.visibility == View.VISIBLE) item.value.height else 0
                    if (maxHeight < h) {
                        maxHeight = h
                        maxItem = item
                    }
                } while (iterator.hasNext())
            }
        }
        // Returns the chosen view's laid-out height, or 0 if nothing was chosen or it is hidden.
        return SizeUtils.orZero(maxItem?.value?.takeIf { it.visibility == View.VISIBLE }?.height)
    }

    /**
     * The result string from apiOkString is passed to the page's callback handler under the
     * caller's callbackId.
     */
    fun sendApiSuccess(callbackId: String?, apiName: String) {
        pageCore.invokeCallbackHandler(
            callbackId,
            apiOkString(apiName)
        )
    }

    /**
     * A null message becomes an empty string before apiFailString formats it.
     */
    fun sendApiFailure(callbackId: String?, apiName: String, localizedMessage: String?) {
        pageCore.invokeCallbackHandler(
            callbackId,
            apiFailString(apiName, localizedMessage ?: "")
        )
    }

    companion object {
        private const val TAG = "KeyboardAccessory"
    }


}
