/*
 * A single-line TextEditor that configures a PageInputEditText from JSON show and update
 * parameters. shouldShow parses ShowKeyboardParams into showParams and sets editing from
 * confirmHold. applyTextStyle and applyLayout then read showParams, so shouldShow must succeed
 * first. The types "number", "digit" and "idcard" are routed to the in-app keyboard, and all
 * others use the system IME. The confirm action publishes custom_event_onKeyboardConfirm with
 * inputId, value and cursor. It hides the soft input unless editing is set. update applies changed
 * type, password and confirm settings, then invokes the page callback with the inputId.
 */
package com.syvonix.lib.applet.page.components.input

import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowKeyboardParams
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.KeyboardUtils
import org.json.JSONException
import org.json.JSONObject

internal class TextInputController(
    activity: FinAppHomeActivity,
    pageCore: PageCore,
    textEditorLayout: FrameLayout
) : TextEditor(activity, pageCore, textEditorLayout) {

    /**
     * Accessing this before a successful shouldShow throws, which includes the calls made from
     * applyTextStyle and applyLayout.
     */
    override lateinit var showParams: ShowKeyboardParams

    override fun bindInput(editText: PageInputEditText) {
        // The action id is ignored, so any editor action publishes the event. Returning true marks
        // the action as consumed.
        editText.setOnEditorActionListener { _, _, _ ->
            val json = JSONObject()
            try {
                val value = editText.text.toString()
                json.put("inputId", editText.inputId)
                json.put("value", value)
                json.put("cursor", editText.selectionStart)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            publishEvent("custom_event_onKeyboardConfirm", json.toString())
            // When confirmHold set editing to true, the keyboard stays open after confirm.
            if (!editing) {
                KeyboardUtils.hideSoftInput(activity)
            }
            true
        }
    }

    override fun applyValue(editText: PageInputEditText, value: String?) {
        // Maps an alignment string to gravity: "center" gives CENTER, "right" gives END or
        // CENTER_VERTICAL, and anything else, including null, gives START or CENTER_VERTICAL.
        editText.gravity = when (value) {
            "center" -> {
                Gravity.CENTER
            }
            "right" -> {
                Gravity.END or Gravity.CENTER_VERTICAL
            }
            else -> {
                Gravity.START or Gravity.CENTER_VERTICAL
            }
        }

    }

    override fun applyTextStyle(editText: PageInputEditText) {
        applyInputType(editText, showParams.password, showParams.type)
    }

    override fun applyLayout(editText: PageInputEditText) {
        applyConfirmType(editText, showParams.confirmType)
    }

    override fun applyConfirmType(editText: PageInputEditText, confirmType: String?) {
        // Unknown or null confirm types fall back to IME_ACTION_DONE.
        val imeAction = when (confirmType) {
            "search" -> EditorInfo.IME_ACTION_SEARCH
            "go" -> EditorInfo.IME_ACTION_GO
            "done" -> EditorInfo.IME_ACTION_DONE
            "next" -> EditorInfo.IME_ACTION_NEXT
            "send" -> EditorInfo.IME_ACTION_SEND
            else -> EditorInfo.IME_ACTION_DONE
        }
        // IME_FLAG_NO_EXTRACT_UI stops the IME from showing its full-screen extract editor, for
        // example in landscape.
        editText.imeOptions = imeAction or EditorInfo.IME_FLAG_NO_EXTRACT_UI

    }

    override fun applyInputType(editText: PageInputEditText, password: Boolean?, type: String?) {
        // The type!! below cannot fail, because contains(type) is true only for a non-null type.
        // For example, "digit" gives NUMBER with DECIMAL, and "idcard" gives plain TEXT.
        val externalKeyboard = setOf("number", "digit", "idcard")
        if (externalKeyboard.contains(type)) {
            editText.inputType = when (type) {
                "number" -> InputType.TYPE_CLASS_NUMBER
                "digit" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                else -> InputType.TYPE_CLASS_TEXT
            }
            getKeyboard().editText = editText
            getKeyboard().setKeyboardType(type!!)
            editText.setCustomKeyboard(true)
        } else {
            // Other types unbind the in-app getKeyboard(). A null password is treated as false.
            getKeyboard().editText = null
            editText.inputType = if (password == true) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT
            }
        }
    }

    override fun shouldShow(data: String?): Boolean {
        if (data.isNullOrEmpty()) {
            return false
        }
        // Malformed JSON yields null, so the method returns false and leaves showParams and
        // editing unchanged.
        val params = try {
            gSon.fromJson(data, ShowKeyboardParams::class.java)
        } catch (e: Exception) {
            null
        }
        if (params != null) {
            showParams = params
            editing = params.confirmHold
            return true
        }
        return false
    }

    override fun update(data: String?, function: String?): UpdateInputParams? {
        FinAppTrace.d("Input", "updateInput $data, $function")
        // The cast yields null when the parent's result is not an UpdateInputParams; the method
        // then does nothing and returns null.
        val params = super.update(data, function) as? UpdateInputParams
        if (params != null) {
            params.confirmHold?.let {
                editing = it
            }
            val password = params.password
            val inputType = params.type
            // Either field alone triggers the update, and the other is passed as null. For
            // example, type "text" with no password gives plain TYPE_CLASS_TEXT and drops any
            // password variation.
            if (password != null || inputType != null) {
                applyInputType(getInput(), password, inputType)
            }
            params.confirmType?.let {
                applyConfirmType(getInput(), it)
            }

            val json = JSONObject()
            try {
                json.put("inputId", params.inputId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The page callback runs only when a function name is given, and only after params
            // parsed.
            function?.let {
                pageCore.invokeCallbackHandler(it, json.toString())
            }
        }
        return params
    }

    override fun getInputHeight(editText: PageInputEditText): Int {
        // Reports the height of the whole editor layout, not the EditText's own height.
        return textEditorLayout.height
    }

    override fun onTextEdited() {
        // Do nothing
    }

    /**
     * Empty input or parse failures return null; the exception is printed rather than rethrown.
     */
    override fun parseUpdateParams(data: String?): UpdateParams? {
        if (data.isNullOrEmpty()) {
            return null
        }
        return try {
            gSon.fromJson(data, UpdateInputParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Always single-line: no text area and no automatic height.
     */
    override fun isTextArea(): Boolean {
        return false
    }

    override fun isAutoHeight(): Boolean {
        return false
    }

    /**
     * Text passes through unchanged.
     */
    override fun formatText(editText: PageInputEditText, text: CharSequence): CharSequence {
        return text
    }

    companion object

}
