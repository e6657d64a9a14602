/*
 * Implements the multi-line text area variant of the text editor. JSON show and update params are
 * parsed with gSon into text area models, and their confirm-bar and auto-height flags are kept on
 * the editor. formatText breaks lines wider than the styled width, getInputHeight clamps the
 * visible height, and onTextEdited tells the page when the line count changes. Heights sent to the
 * page come in dp and in rpx, a unit in which the window width counts as 750.
 */
package com.syvonix.lib.applet.page.components.input

import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.display.px2dip
import com.syvonix.lib.applet.display.windowWidth
import com.syvonix.lib.applet.display.getCursorLine
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.min

internal class TextAreaEditor(activity: FinAppHomeActivity, pageCore: PageCore, textEditorLayout: FrameLayout) :
    TextEditor(activity, pageCore, textEditorLayout) {

    /**
     * Returns true only when params parse to non-null show params. A parse error, or JSON that
     * yields null, returns false and leaves the previous params and flags untouched.
     */
    override fun shouldShow(params: String?): Boolean {
        if (params.isNullOrEmpty()) {
            return false
        }
        try {
            gSon.fromJson(params, ShowTextAreaParams::class.java)
        } catch (e: Exception) {
            null
        }?.let {
            this.showParams = it
            this.autoHeight = it.autoHeight
            this.showConfirmBar = it.showConfirmBar
            return true
        }

        return false
    }

    override fun applyConfirmType(editText: PageInputEditText, value: String?) {
        // Keeps the input method out of full-screen extract mode and requests no editor action.
        editText.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_NONE
    }

    override fun applyInputType(editText: PageInputEditText, password: Boolean?, type: String?) {
        editText.isSingleLine = false
    }

    override fun applyLayout(editText: PageInputEditText) {
        applyConfirmType(editText)
    }

    override lateinit var showParams: ShowTextAreaParams
    private var showConfirmBar: Boolean = false
    private var autoHeight: Boolean = false
    /**
     * -1 never matches a real line count, so the first onTextEdited() call always publishes.
     */
    private var lineCount: Int = -1

    /**
     * Delegates to the shared update, then answers the page's callback with the updated inputId.
     * If the shared update gives no text area params, no callback is sent and null is returned.
     */
    override fun update(params: String?, callbackId: String?): UpdateTextAreaParams? {
        FinAppTrace.d(TAG, "updateTextArea $params, $callbackId")
        val updateParams = super.update(params, callbackId) as? UpdateTextAreaParams
        if (updateParams != null) {
            val result = JSONObject()
            try {
                result.put("inputId", updateParams.inputId)
            } catch (e: JSONException) {
                // If put fails, the callback still goes out, carrying an empty JSON object.
                e.printStackTrace()
            }
            pageCore.invokeCallbackHandler(callbackId, result.toString())
            return updateParams
        }
        return null
    }

    override fun parseUpdateParams(params: String?): UpdateParams? {
        if (params.isNullOrEmpty()) {
            return null
        }

        try {
            gSon.fromJson(params, UpdateTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }?.let {
            // Only flags present in the update change state; a null showConfirmBar or autoHeight
            // keeps the value from show or from an earlier update.
            it.showConfirmBar?.let { showConfirmBar = it }
            it.autoHeight?.let { autoHeight = it }
            return it
        }

        return null
    }

    override fun applyTextStyle(editText: PageInputEditText) {
        applyInputType(editText)
    }

    override fun bindInput(editText: PageInputEditText) {
    }

    override fun formatText(editText: PageInputEditText, input: CharSequence): CharSequence {
        val rawText = input.toString()

        // mStyle.width is in dp. A width of 0 or below disables wrapping and returns the input
        // unchanged.
        val maxWidth = activity.dp2pixels(mStyle.width)
        if (maxWidth <= 0) {
            return input
        }

        // 对文本格式化，保证每行文字不超过边界
        val relTexts = rawText.replace("\r", "").split("\n")
        val newTextBuilder = StringBuilder()
        val paint = editText.paint
        relTexts.forEachIndexed { index, line ->
            if (paint.measureText(line) <= maxWidth) {
                newTextBuilder.append(line)
            } else {
                var tempMaxWidth = 0f
                var i = 0
                while (i != line.length) {
                    val c = line[i]

                    tempMaxWidth += paint.measureText(c.toString())
                    // A character is kept while the running width still fits, or when it is alone
                    // on a fresh row. That lets a character wider than maxWidth stand on its own
                    // row instead of looping forever. Otherwise a newline is written and i steps
                    // back, so the same character is measured again on the new row. With maxWidth
                    // 100 and 40 px characters, "abcde" becomes "ab\ncd\ne".
                    if (tempMaxWidth <= maxWidth || tempMaxWidth == paint.measureText(c.toString())) {
                        newTextBuilder.append(c)
                    } else {
                        newTextBuilder.append("\n")
                        i--
                        tempMaxWidth = 0f
                    }
                    i++
                }
            }

            // Puts back the separator that split removed; one extra newline follows the last
            // segment.
            newTextBuilder.append("\n")
        }

        // The newline appended after the last segment is removed; a trailing "\n" in the raw text
        // is kept through the empty last segment.
        if (newTextBuilder.isNotEmpty()) {
            newTextBuilder.deleteCharAt(newTextBuilder.length - 1)
        }

        return newTextBuilder
    }


    override fun applyValue(editText: PageInputEditText, value: String?) {
        // Only center also centers vertically; right and left keep text at the top. Null or any
        // unknown value falls back to start and top.
        when (value) {
            "center" -> {
                editText.gravity = Gravity.CENTER
            }
            "right" -> {
                editText.gravity = Gravity.END or Gravity.TOP
            }
            "left" -> {
                editText.gravity = Gravity.START or Gravity.TOP
            }
            else -> {
                editText.gravity = Gravity.START or Gravity.TOP
            }
        }
    }

    override fun isTextArea(): Boolean {
        // Text area mode is taken from the showConfirmBar flag, not from the editor type.
        return showConfirmBar
    }

    override fun isAutoHeight(): Boolean {
        return autoHeight
    }

    override fun getInputHeight(editText: PageInputEditText): Int {
        // Without auto height, the ceiling is the editor layout's height. With auto height, it is
        // the content view height minus the layout's top on screen, plus translationY. For
        // example, 2000 − 1500 + (−200) = 300. The result is the smallest of that ceiling, the
        // text height and, if positive, maxHeight; text 120 tall with maxHeight 0 gives 120.
        val realHeight = (if (!isAutoHeight()) {
            textEditorLayout.height
        } else {
            val coords = (IntArray(2))
            textEditorLayout.getLocationOnScreen(coords)
            val window = activity.window
            val heightBelowTop = window.decorView.findViewById<View>(android.R.id.content)!!.let {
                it.height - coords[1]
            }
            (heightBelowTop + textEditorLayout.translationY).toInt()
        })

        // Before the text has a layout, the height is estimated as the cursor's line number times
        // the line height.
        val measureHeight = editText.layout?.height ?: (getCursorLineOrFirst() * editText.lineHeight)
        val maxHeight = editText.maxHeight
        // 如果设置了最大高度小于0，直接用measure计算结果，否则用measure和maxHeight中的较小高度
        return if (maxHeight > 0) {
             min(realHeight, min(measureHeight, maxHeight))
        } else {
            min(realHeight, measureHeight)
        }
    }

    /** Reports a change of the line count to the page and repositions the input. */
    override fun onTextEdited() {
        val lineCount = getInput().lineCount
        if (this.lineCount != lineCount) {
            this.lineCount = lineCount
            val lineHeight = getInput().lineHeight
            val height = getInput().layout?.height ?: (lineCount * lineHeight)
            // rpx scales pixels to a 750-unit window width. For example, 60 px on a 1080 px window
            // gives 750 / 1080 × 60, truncated to 41.
            val heightRpx = (750f / activity.windowWidth * height).toInt()
            val payload = JSONObject().apply {
                put("inputId", getInputId())
                put("height", activity.px2dip(height).toInt())
                put("heightRpx", heightRpx)
                put("lineCount", lineCount)
                put("lineHeight", activity.px2dip(lineHeight).toInt())
            }
            publishEvent("custom_event_onTextareaLineChange", payload.toString())
            FinAppTrace.d(TAG, "custom_event_onTextareaLineChange : $payload")

            // A new line count can change the input's height, so its position is adjusted again
            // for the current keyboard height.
            adjustInputPositionDelayed(keyboardHeight)
        }
    }

    /*获取当前点击光标所在的当前行*/
    fun getCursorLineOrFirst(): Int {
        // Single-line text, and any cursor line below 1, both give 1, so the height estimate in
        // getInputHeight never uses zero lines.
        return if (getInput().lineCount > 1) {
            val line = getInput().getCursorLine()
            if (line < 1) 1 else line
        } else {
            1
        }
    }

    /** Sends the keyboard confirm event with the current text state. */
    fun sendConfirmEvent() {

        // The offset is the confirm bar's height plus the keyboard height, both in pixels. So
        // height here stays in px while lineHeight below is converted to dp.
        val offsetHeight =
            pageCore.textAreaConfirmBar.height + keyboardHeight
        val offsetHeightRpx = (750f / activity.windowWidth * offsetHeight).toInt()
        var data = JSONObject()
        try {
            data.put("inputId", getInputId())
            data.put("height", offsetHeight)
            data.put("heightRpx", offsetHeightRpx)
            data.putOpt("cursor", getInput().selectionStart)
            data.putOpt("value", getInput().text.toString())
            data.put("lineCount", getInput().lineCount)
            data.put("lineHeight", activity.px2dip(getInput().lineHeight).toInt())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val payload = data.toString()
        publishEvent("custom_event_onKeyboardConfirm", payload)
    }

    companion object {
        private const val TAG = "TextArea"
    }
}
