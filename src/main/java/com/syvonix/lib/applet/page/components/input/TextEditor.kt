/*
 * Overlays a native text input on a web page, keeps it aligned with the page element it stands in
 * for, drives the system soft keyboard or a custom KeyboardView, and reports keyboard and value
 * events back to the page through PageCore. show() builds and binds a PageInputEditText, styles
 * and positions it from dp values in showParams, then opens a keyboard. Keyboard height reports
 * arrive through onKeyboardHeightChanged, which sends height and show events and calls
 * adjustInputPosition. That method translates both the overlay and the web view so the input sits
 * above the keyboard plus any confirm or accessory bar. Losing focus schedules a delayed keyboard
 * close and sends the complete event, and update() applies partial changes to the bound input.
 * Shared state includes keyboardHeight, mStyle (assigned by applyStyle and read during
 * repositioning), pendingKeyCode and the input held by the single close runnable; subclasses
 * supply parsing, text formatting, sizing and input-type rules.
 */
package com.syvonix.lib.applet.page.components.input

import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.widget.EditText
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.display.isFullScreen
import com.syvonix.lib.applet.display.isVisible
import com.syvonix.lib.applet.display.px2dip
import com.syvonix.lib.applet.display.refreshSystemBars
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowParams
import com.syvonix.lib.applet.model.Style
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.view.KeyboardView
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.currentTheme
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Pattern

/**
 * Only one input is active at a time: every helper reads the current input from
 * pageCore.textEditorManager rather than keeping its own reference.
 */
internal abstract class TextEditor(
    val activity: FinAppHomeActivity,
    val pageCore: PageCore,
    val textEditorLayout: FrameLayout
) {
    var editing: Boolean = false

    /**
     * Assigned only in applyStyle; adjustInputPosition reads offsetTop, scrollY and marginBottom
     * from it, so repositioning before any style is applied throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mStyle: Style

    /**
     * When false, adjustInputPosition never moves content up for the keyboard, but a zero offset
     * still resets any earlier translation.
     */
    var adjustPosition: Boolean = false
        private set

    val gSon: Gson by lazy { Gson() }

    /**
     * Main-looper handler for the 20 ms repositioning posts and the 200 ms keyboard close; because
     * it is shared, handleFocusChangeComplete can remove a close that is still pending.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private val textWatcher: TextEditorWatcher by lazy { TextEditorWatcher(this) }

    /**
     * Last keyboard height in pixels, starting from the provider's value at construction; it is
     * compared with the next positive report to tell a resize from a first appearance.
     */
    var keyboardHeight = pageCore.keyboardHeightProvider.getCurrentHeight()
        private set

    /**
     * Key code of the most recent ACTION_DOWN; dispatchToActive reads it to tag deletions and then
     * resets it to -1.
     */
    private var pendingKeyCode = -1

    // Closes the keyboard of the input that lost focus after a short delay
    private val closeSoftKeyboardRunnable by lazy {
        // A single shared instance, so scheduling a new close overwrites input and only the most
        // recently scheduled input is acted on when it runs.
        object : Runnable {
            var input: PageInputEditText? = null

            override fun run() {
                if (input?.isCustomKeyboard() == true) {
                    getKeyboard().hide()
                } else {
                    KeyboardUtils.hideSoftInput(activity, input)
                }
                // If no keyboard is left open after hiding, repositioning with height 0 clears the
                // translation of the overlay and the web view.
                if (currentKeyboardHeight() == 0) {
                    adjustInputPositionDelayed(0, 20L)
                }
            }
        }
    }

    companion object

    private val pageWebView: PageWebView
        get() = pageCore.pageWebView

    private val inputManager: TextEditorManager
        get() = pageCore.textEditorManager

    /**
     * Height is in pixels. Example: lastHeight 800 and height 900 sends a height-change event; a
     * first report with lastHeight 0 sends none here, and the page instead learns the height from
     * updateKeyboardHeight, which sends height-change and show once per input.
     */
    fun onKeyboardHeightChanged(height: Int) {
        val input = getInput()
        val inputId = input.inputId
        FinAppTrace.d("TextEditor", "onKeyboardHeightChanged $inputId, $height")
        if (height > 0) {
            val lastHeight = keyboardHeight
            if (lastHeight > 0 && lastHeight != height) {
                dispatchKeyboardHeightChange(input, height)
            }
            if (!input.isComplete()) {
                updateKeyboardHeight(input, height)
            }
            // Stored only after the comparison above, which needs the previous value.
            keyboardHeight = height
            textEditorLayout.visibility = View.VISIBLE
            pageCore.updateKeyboardConfirmBar(inputId, height, isTextArea())
            adjustInputPositionDelayed(height, 20L)
        } else {
            keyboardHeight = 0
            // With a custom keyboard, a zero system height does not mean it closed, so the overlay
            // stays visible while the custom keyboard is visible and attached to this input.
            if (input.isCustomKeyboard()) {
                val idKeyboard = getKeyboard()
                if (idKeyboard.editText != input || idKeyboard.visibility != View.VISIBLE) {
                    textEditorLayout.visibility = View.GONE
                    pageCore.hideKeyboardConfirmBar(inputId)
                    adjustInputPositionDelayed(height, 20L)
                }
            } else {
                textEditorLayout.visibility = View.GONE
                pageCore.hideKeyboardConfirmBar(inputId)
                adjustInputPositionDelayed(height, 20L)
            }
        }
    }

    /**
     * showParams is read only after shouldShow accepts params; a rejected call returns without
     * binding an input or invoking the callback.
     */
    open fun show(
        editorType: PageInputEditText.EditorType,
        params: String?,
        callbackId: String?
    ) {
        FinAppTrace.d("TextEditor", "show $params, $callbackId, ${getInputId()}")
        if (!shouldShow(params)) {
            return
        }
        var inputId = showParams.inputId
        // Without an id from the page, the current time in milliseconds becomes the id and is
        // returned through the callback.
        if (inputId == null) {
            inputId = System.currentTimeMillis()
        }
        val input = PageInputEditText(activity, inputId, editorType)
        inputManager.bindEditText(input)

        // Stays hidden until onKeyboardHeightChanged or sendKeyboardShowEvent makes it visible.
        textEditorLayout.visibility = View.GONE
        adjustPosition = showParams.adjustPosition
        // Sets SOFT_INPUT_ADJUST_NOTHING so the window does not resize for the keyboard;
        // setContentOffset does the moving instead.
        prepareWindow()
        input.typeface = Typeface.SANS_SERIF
        applyTextStyle(input)
        applyLayout(input)

        val maxLength = showParams.maxLength
        // A maxLength of 0 or less adds no length filter and also turns the commit listener below
        // into a no-op.
        val needLengthFilter = maxLength > 0
        if (needLengthFilter) {
            input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        }

        // hasFocus false assigns mStyle and the margins, and uses WRAP_CONTENT for auto height,
        // without repositioning yet.
        applyStyle(input, showParams.style, false)
        input.setPadding(0, 0, 0, 0)
        input.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                handleFocusChange(input, hasFocus)
            }
        // Returning false lets the EditText still handle the key. A delete on empty text or with
        // the caret at 0 changes no text, so no edit would report it; the value is pushed here
        // with keyCode 8.
        input.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                pendingKeyCode = keyCode
                if (pendingKeyCode == KeyEvent.KEYCODE_DEL) {
                    val text = input.text
                    if (text.isEmpty() || input.selectionStart == 0) {
                        dispatchToActive(input, text.toString(), true)
                    }
                }
            }
            false
        }
        // Example: with maxLength 5, a commit that leaves 5 characters pushes the value at once,
        // since LengthFilter will reject anything typed beyond that.
        input.addCommitListener(object : InputEditText.CallbackInputConnection.CommitListener {
            override fun onCommitText(text: CharSequence?, position: Int) {
                if (!needLengthFilter) {
                    return
                }
                val editable = input.text
                if (editable != null && editable.length >= maxLength) {
                    dispatchToActive(input, editable.toString(), false)
                }
            }
        })
        bindInput(input)

        textEditorLayout.removeAllViews()
        textEditorLayout.addView(
            input,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )

        val hintString = formatText(input, showParams.placeholder)
        // An empty placeholder is replaced by a single space, so the hint span is never empty.
        val hintText = if (hintString.isEmpty()) " " else hintString
        val placeholderStyle = showParams.placeholderStyle
        applyHintColor(input, placeholderStyle.color)
        val spanHint = SpannableString(hintText)
        // The true flag makes the size dip-based; fontSize is truncated, so 14.5 becomes 14.
        spanHint.setSpan(
            AbsoluteSizeSpan(placeholderStyle.fontSize.toInt(), true), 0, spanHint.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        input.hint = spanHint
        val value = formatText(input, showParams.defaultValue)
        input.setText(value)
        val selectionLength = value.length
        val selectionStart = showParams.selectionStart
        val selectionEnd = showParams.selectionEnd
        // A missing selectionEnd falls back to the text length, and a cursor below -1 is raised to
        // -1 (cursor -5 becomes -1) before SelectionRunnable decides the selection.
        applySelection(
            input,
            selectionLength,
            selectionStart,
            selectionEnd ?: input.text.length,
            Math.max(showParams.cursor, -1)
        )

        // Attached after the default value is set, so filling the field is not passed to the
        // watcher; setText below detaches it for the same reason.
        textWatcher.attach(input)

        setHoldKeyboard(input, showParams.holdKeyboard)

        FinAppTrace.d("TextEditor", "openSoftKeyboard $inputId")
        // Opens the custom keyboard or the system soft input and cancels a pending close for the
        // same kind of keyboard.
        handleFocusChangeComplete(input)

        // The callback receives the chosen inputId, including a generated one.
        val json = JSONObject()
        try {
            json.put("inputId", inputId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        pageCore.invokeCallbackHandler(
            callbackId,
            json.toString()
        )
    }

    abstract fun isTextArea(): Boolean

    /**
     * A delay below 1, including the default -1, runs at once on the calling thread; otherwise the
     * work is posted to the main handler.
     */
    fun adjustInputPositionDelayed(height: Int, delay: Long = -1L) {
        if (delay < 1L) {
            adjustInputPosition(height)
        } else {
            handler.postDelayed({ adjustInputPosition(height) }, delay)
        }
    }

    // Moves the input and the page so that the input stays visible above the keyboard area
    private fun adjustInputPosition(height: Int) {
        // Positive offsets are applied only when adjustPosition is set; zero or negative always
        // resets the translation to 0.
        fun updateOffset(offset: Int) {
            if (offset > 0) {
                if (adjustPosition) {
                    setContentOffset(offset)
                }
            } else {
                setContentOffset(0)
            }
        }

        fun adjustWithBar(barHeight: Int) {
            val rootView = activity.window.decorView.findViewById<View>(R.id.root)!!
            val rootHeight = rootView.height
            val location = IntArray(2)
            pageWebView.getLocationOnScreen(location)
            // Adds back the current translation to get the untranslated top. Example: screen top
            // 300 with translationY -200 gives 500.
            val webViewTop = location[1] - pageWebView.translationY.toInt()
            val inputContentHeight = getInputHeight(getInput())
            val layoutParams = textEditorLayout.layoutParams as FrameLayout.LayoutParams
            var topMargin = layoutParams.topMargin
            val offsetTop = mStyle.offsetTop
            val scrollY = mStyle.scrollY
            // With page coordinates available, the web view is scrolled when the input lies
            // outside the visible area. Example: visibleHeight 1000, inputTop 1200 and input
            // height 100 scroll down 300 and put the overlay at topMargin 900.
            if (offsetTop != null && scrollY != null) {
                val offsetTopPx = activity.dp2pixels(offsetTop)
                val scrollYPx = activity.dp2pixels(scrollY)
                val visibleHeight = rootHeight - webViewTop
                val inputTop = offsetTopPx - scrollYPx
                val inputBottom = inputTop + inputContentHeight
                // The input is entirely above the visible top; scrolling back by scrollYPx (or
                // less if that would overshoot) brings it into view, and topMargin follows the
                // scroll.
                if (inputBottom < 0) {
                    val scrollDistance = -inputBottom + visibleHeight
                    if (scrollYPx < scrollDistance) {
                        pageWebView.scrollBy(0, -scrollYPx)
                        topMargin = inputTop + scrollYPx
                    } else {
                        pageWebView.scrollBy(0, -scrollDistance)
                        topMargin = visibleHeight - inputContentHeight
                    }
                    layoutParams.topMargin = topMargin
                } else if (inputTop > visibleHeight) {
                    pageWebView.scrollBy(0, inputTop - visibleHeight + inputContentHeight)
                    topMargin = visibleHeight - inputContentHeight
                    layoutParams.topMargin = topMargin
                }
            }
            // Example: rootHeight 2000, topMargin 1500, webViewTop 100 and input height 100 leave
            // 300 px below the input. With marginBottom at 40 px and an 800 px keyboard without a
            // bar, the area is 840 and diff is 540, so both views move up 540.
            val cursorSpacing = activity.dp2pixels(mStyle.marginBottom)
            val inputTopToContentViewTop = topMargin + webViewTop
            val inputBottomToContentViewBottom = rootHeight - inputTopToContentViewTop - inputContentHeight
            // The spacing is capped by the gap below the input and floored at 0, so it never adds
            // more than the space that exists.
            val cursorSpacingToKeyboardArea =
                Math.max(0, Math.min(cursorSpacing, inputBottomToContentViewBottom))
            val keyboardAreaHeight = height + barHeight + cursorSpacingToKeyboardArea
            val diff = Math.max(keyboardAreaHeight - inputBottomToContentViewBottom, 0)
            FinAppTrace.d(
                "TextEditor",
                "inputTopToContentViewTop: " + inputTopToContentViewTop + ", inputContentHeight: " + inputContentHeight +
                    ",inputBottomToContentViewBottom: " + inputBottomToContentViewBottom + ", cursorSpacing: " + cursorSpacing +
                    ", cursorSpacingToKeyboardArea: " + cursorSpacingToKeyboardArea + ", keyboardAreaHeight: " + keyboardAreaHeight +
                    ", diff: " + diff
            )
            updateOffset(diff)
        }

        // The bar height comes from a visible accessory item for this input, else the textarea
        // confirm bar, else 0.
        if (height > 0) {
            val accessoryItem = pageCore.getKeyboardAccessoryItem(getInputId())
            if (accessoryItem != null && accessoryItem.isVisible()) {
                adjustWithBar(accessoryItem.height)
            } else if (isTextArea()) {
                adjustWithBar(pageCore.textAreaConfirmBar.height)
            } else {
                adjustWithBar(0)
            }
        } else {
            updateOffset(0)
        }
    }

    /**
     * The overlay and the web view are translated together so the native input stays over its page
     * position.
     */
    private fun setContentOffset(offset: Int) {
        if (offset > 0) {
            val translationY = -offset.toFloat()
            textEditorLayout.translationY = translationY
            pageWebView.translationY = translationY
        } else {
            textEditorLayout.translationY = 0.0F
            pageWebView.translationY = 0.0F
        }
    }

    /**
     * Returns once the input is marked shown, so height-change and show are sent together only
     * once per input. The height is converted from px to dp and truncated to an Int.
     */
    private fun updateKeyboardHeight(input: PageInputEditText, height: Int) {
        if (input.isShow()) {
            return
        }
        val inputId = input.inputId
        val selectionStart = input.selectionStart
        val value = input.text?.toString() ?: ""
        val heightDp = activity.px2dip(height).toInt()
        sendKeyboardEventOf(inputId, heightDp, selectionStart, value)
        sendKeyboardShowEvent(input, input.inputId, heightDp)
    }

    private fun sendKeyboardEvent(
        eventName: String,
        inputId: Long,
        inputHeight: Int,
        cursor: Int? = null,
        value: String? = null
    ) {
        val result = JSONObject()
        try {
            result.put("inputId", inputId)
            result.put("height", inputHeight)
            // putOpt skips null values, so show events carry only inputId and height.
            result.putOpt("cursor", cursor)
            result.putOpt("value", value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val resultStr = result.toString()
        FinAppTrace.d("TextEditor", "$eventName : $resultStr")
        publishEvent(eventName, resultStr)
    }

    fun publishEvent(eventName: String?, params: String?) {
        pageCore.dispatchEvent(eventName, params)
    }

    /**
     * Routed through the activity with this web view's id.
     */
    fun subscribeHandler(event: String?, params: String?, handler: ValueCallback<String>?) {
        activity.subscribeHandler(event, params, pageWebView.viewId, handler)
    }

    /**
     * On API 29 and above, when the theme is dark and the app config enables dark mode, a color
     * matching the pattern (#000000, or an alpha prefix followed by six zeros) is drawn white; any
     * other color, or an older API, is parsed unchanged.
     */
    private fun applyHintColor(editText: EditText, color: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val mode = currentTheme(activity)
            //是否处于深色模式
            val withDarkMode = "dark" == mode
            //开发者选择适配深色模式
            val darkMode = pageCore.getAppConfig().darkMode
            val pattern = Pattern.compile("^#\\w{0,2}0{6}\$")
            if (withDarkMode && darkMode && pattern.matcher(color).matches()) {
                editText.setHintTextColor(ColorUtil.parseColor("#FFFFFF"))
            } else {
                editText.setHintTextColor(ColorUtil.parseColor(color))
            }
        } else {
            editText.setHintTextColor(ColorUtil.parseColor(color))
        }
    }

    /**
     * Same dark-mode rule as applyHintColor, applied to the text color.
     */
    private fun applyTextColor(editText: EditText, color: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val mode = currentTheme(activity)
            //是否处于深色模式
            val withDarkMode = "dark" == mode
            //开发者选择适配深色模式
            val darkMode = pageCore.getAppConfig().darkMode
            val pattern = Pattern.compile("^#\\w{0,2}0{6}\$")
            if (withDarkMode && darkMode && pattern.matcher(color).matches()) {
                editText.setTextColor(ColorUtil.parseColor("#FFFFFF"))
            } else {
                editText.setTextColor(ColorUtil.parseColor(color))
            }
        } else {
            editText.setTextColor(ColorUtil.parseColor(color))
        }
    }

    /**
     * The flag goes both to the input, checked on focus loss before closing the keyboard, and to
     * pageCore.
     */
    private fun setHoldKeyboard(input: PageInputEditText?, enable: Boolean) {
        input?.setHoldKeyboard(enable)
        pageCore.setHoldKeyboard(enable)
    }

    private fun applyStyle(style: Style) {
        applyStyle(getInput(), style, true)
    }

    /**
     * From update (hasFocus true), an auto-height input keeps its current height, and the input is
     * repositioned after 20 ms with the current keyboard height. From show (false), auto height
     * uses WRAP_CONTENT and no repositioning happens.
     */
    private fun applyStyle(input: PageInputEditText, style: Style, hasFocus: Boolean) {
        this.mStyle = style
        applyTextColor(input, style.color)
        input.background = null
        applyValue(input, style.textAlign)
        input.textSize = style.fontSize
        val layoutParams = textEditorLayout.layoutParams as FrameLayout.LayoutParams
        layoutParams.leftMargin = activity.dp2pixels(style.left)
        val top = activity.dp2pixels(style.top)
        layoutParams.width = activity.dp2pixels(style.width)
        val height = activity.dp2pixels(style.height)
        val maxHeight = style.maxHeight
        if (maxHeight != null && maxHeight > 0) {
            input.maxHeight = activity.dp2pixels(maxHeight)
        }
        if (hasFocus) {
            if (!isAutoHeight()) {
                layoutParams.height = height
            }
            layoutParams.topMargin = top
            input.requestLayout()
            adjustInputPositionDelayed(currentKeyboardHeight(), 20L)
        } else {
            if (isAutoHeight()) {
                layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            } else {
                layoutParams.height = height
            }
            layoutParams.topMargin = top
        }
    }

    abstract fun isAutoHeight(): Boolean

    /**
     * Returns null when parsing fails or the id does not match the bound input; otherwise only
     * non-null fields are applied, and the parsed params are returned.
     */
    @Synchronized
    open fun update(param: String?, callbackId: String? = null): UpdateParams? {
        val params = parseUpdateParams(param) ?: return null

        val targetInputId = params.inputId
        val inputId = getInputId()
        if (inputId != targetInputId) {
            return null
        }
        if (params.adjustPosition != null) {
            adjustPosition = params.adjustPosition
        }
        // Re-applies ADJUST_NOTHING and the page preparation before any restyling.
        prepareWindow()
        params.placeholderStyle?.apply {
            applyHintColor(getInput(), color)
        }
        if (params.holdKeyboard != null) {
            setHoldKeyboard(getInput(), params.holdKeyboard)
        }
        if (params.style != null) {
            applyStyle(params.style)
        }
        if (params.value != null) {
            setText(params.value)
        }
        if (params.cursor != null) {
            val length = getInput().text.length
            // A cursor outside 0..length is ignored; length puts the caret at the end.
            if (params.cursor in 0..length) {
                getInput().setSelection(params.cursor)
            }
        }
        return params
    }

    /**
     * Detaching the watcher keeps a programmatic replacement from being treated as a user edit;
     * the text is cleared and the formatted value is appended.
     */
    private fun setText(s: String) {
        textWatcher.detach()
        getInput().text.clear()
        getInput().append(formatText(getInput(), s))
        textWatcher.attach(getInput())
    }

    abstract fun parseUpdateParams(paramStr: String?): UpdateParams?

    abstract fun onTextEdited()

    fun onOrientationChanged(lastOrientation: Int, orientation: Int) {
        // Turning to landscape clears the input. Any other orientation resets the offset, pushes
        // the value, and repositions after 200 ms plus the 20 ms delay.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            inputManager.clearInput()
        } else {
            setContentOffset(0)
            val input = getInput()
            val editable = getInput().text
            val value = editable?.toString() ?: ""
            dispatchToActive(input, value, false)
            pageCore.postDelayed({
                adjustInputPositionDelayed(currentKeyboardHeight(), 20L)
            }, 200L)
        }
    }

    /**
     * Inputs marked neither pre-show nor show are ignored. On focus gain with a keyboard already
     * up, the height is reported (a no-op once shown) and the input repositioned. On focus loss
     * the keyboard is closed unless held, and completion is reported.
     */
    private fun handleFocusChange(input: PageInputEditText, hasFocus: Boolean) {
        val inputId = input.inputId
        val targetInputId = input.isPreShow() || input.isShow()
        FinAppTrace.d("TextEditor", "onFocusChange $inputId, $targetInputId, $hasFocus")
        if (!targetInputId) {
            return
        }
        if (hasFocus) {
            val height = currentKeyboardHeight()
            if (height > 0) {
                updateKeyboardHeight(input, height)
                adjustInputPositionDelayed(height, 20L)
            }
        } else {
            if (!input.isHoldKeyboard()) {
                scheduleCloseKeyboard(input)
            }
            dispatchInputChange(input)
        }
    }

    /**
     * Marks the input complete, hides the overlay, clears the page-level hold and detaches the
     * watcher before sending the complete event with height 0.
     */
    private fun sendKeyboardCompleteEvent(
        input: PageInputEditText,
        inputId: Long,
        cursor: Int,
        value: String
    ) {
        input.markComplete()
        textEditorLayout.visibility = View.GONE
        pageCore.clearHoldKeyboard()
        textWatcher.detach()
        sendKeyboardEvent(
            "custom_event_onKeyboardComplete",
            inputId,
            0,
            cursor,
            value
        )
    }

    private fun sendKeyboardEventOf(inputId: Long, inputHeight: Int, cursor: Int, value: String) {
        sendKeyboardEvent(
            "custom_event_onkeyboardheightchange",
            inputId,
            inputHeight,
            cursor,
            value
        )
    }

    private fun sendKeyboardShowEvent(
        input: PageInputEditText,
        inputId: Long,
        inputHeight: Int
    ) {
        // Marked before sending so later updateKeyboardHeight calls return early.
        input.markShow()
        sendKeyboardEvent(
            "custom_event_onKeyboardShow",
            inputId,
            inputHeight
        )
        textEditorLayout.visibility = View.VISIBLE
    }

    private fun dispatchKeyboardHeightChange(input: PageInputEditText, height: Int) {
        val inputId = input.inputId
        val heightDp = activity.px2dip(height).toInt()
        val selectionStart = input.selectionStart
        val value = input.text?.toString() ?: ""
        sendKeyboardEventOf(inputId, heightDp, selectionStart, value)
    }

    /**
     * The 200 ms delay leaves time for handleFocusChangeComplete to cancel the close when another
     * input using the same kind of keyboard opens.
     */
    private fun scheduleCloseKeyboard(input: PageInputEditText) {
        closeSoftKeyboardRunnable.input = input
        handler.postDelayed(closeSoftKeyboardRunnable, 200L)
    }

    abstract fun applyInputType(input: PageInputEditText, password: Boolean? = null, type: String? = null)

    private fun prepareWindow() {
        pageCore.prepareForTextEditor()
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        if (activity.isFullScreen()) {
            activity.refreshSystemBars()
        }
    }

    /**
     * Always returns the manager's current editText, so methods act on whichever input is bound
     * now.
     */
    fun getInput(): PageInputEditText = inputManager.editText

    fun getInputId() = getInput().inputId

    fun getKeyboard(): KeyboardView = pageCore.idKeyboard

    abstract fun applyConfirmType(input: PageInputEditText, type: String? = null)

    /**
     * Sends nothing for an input never shown or completed; otherwise it sends a zero-height change
     * followed by the complete event.
     */
    private fun dispatchInputChange(input: PageInputEditText) {
        if (!input.isShow() && !input.isComplete()) {
            return
        }
        val inputId = input.inputId
        val selectionStart = input.selectionStart
        val value = input.text?.toString() ?: ""
        sendKeyboardEventOf(inputId, 0, selectionStart, value)
        sendKeyboardCompleteEvent(input, inputId, selectionStart, value)
    }

    abstract fun applyTextStyle(input: PageInputEditText)

    abstract fun applyLayout(input: PageInputEditText)

    abstract fun applyValue(input: PageInputEditText, textAlign: String?)

    abstract fun bindInput(input: PageInputEditText)

    abstract fun shouldShow(params: String?): Boolean

    abstract fun formatText(input: PageInputEditText, text: CharSequence): CharSequence

    abstract fun getInputHeight(input: PageInputEditText): Int

    abstract val showParams: ShowParams

    /**
     * For a custom keyboard, the height is its own height while visible and 0 otherwise; for the
     * system keyboard it is the provider's current height.
     */
    fun currentKeyboardHeight() =
        if (getInput().isCustomKeyboard()) {
            if (getKeyboard().visibility == View.VISIBLE) {
                getKeyboard().getKeyboardHeight()
            } else {
                0
            }
        } else {
            pageCore.keyboardHeightProvider.getCurrentHeight()
        }

    /**
     * A pending close for the other kind of keyboard is left to run, so moving from a system to a
     * custom keyboard still hides the system one.
     */
    private fun handleFocusChangeComplete(input: PageInputEditText) {
        val isCustomKeyboard = input.isCustomKeyboard()
        val pendingInput = closeSoftKeyboardRunnable.input
        // A pending close for the same kind of keyboard would hide the keyboard being opened
        if (pendingInput != null && isCustomKeyboard == pendingInput.isCustomKeyboard()) {
            handler.removeCallbacks(closeSoftKeyboardRunnable)
        }
        if (input.isCustomKeyboard()) {
            getKeyboard().show()
        } else {
            getKeyboard().hide()
            KeyboardUtils.showSoftInput(input)
        }
    }

    /**
     * Returns null while the input lacks focus, since its selection is then not current.
     */
    fun getSelectionRange(): Pair<Int, Int>? {
        val input = getInput()
        if (input.hasFocus()) {
            val start = input.selectionStart
            val end = input.selectionEnd
            return start to end
        }
        return null
    }

    /**
     * keyCode 8 is added when send is true or a delete key press is pending, and pendingKeyCode is
     * reset in both cases. The same payload goes to subscribeHandler, with no callback, and to
     * publishEvent.
     */
    fun dispatchToActive(editText: PageInputEditText, value: String, send: Boolean) {
        val inputEvent = JSONObject()
        try {
            inputEvent.put("inputId", editText.inputId)
            inputEvent.put("value", value)
            inputEvent.put("cursor", editText.selectionStart)
            inputEvent.put("isTongceng", false)
            inputEvent.put("data", showParams.data)
            if (send) {
                inputEvent.put("keyCode", 8)
            } else if (pendingKeyCode == KeyEvent.KEYCODE_DEL) {
                inputEvent.put("keyCode", 8)
            }
            pendingKeyCode = -1
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val paramsStr = inputEvent.toString()
        subscribeHandler("custom_event_setKeyboardValue", paramsStr, null)
        publishEvent("custom_event_setKeyboardValue", paramsStr)
    }

    private fun applySelection(
        editText: EditText,
        selectionLength: Int,
        selectionStart: Int,
        selectionEnd: Int,
        cursor: Int
    ) {
        // Posted to the view, so the selection is applied after work already queued on the main
        // thread, including the setText in show.
        editText.post(SelectionRunnable(selectionStart, selectionEnd, editText, selectionLength, cursor))
    }

    /**
     * Decision table, example with text length 5. start -1 with cursor 3 puts the caret at 3, but
     * cursor 9 puts it at 0. start 2 with end 5 selects 2..5, while end 9 clamps to 2..5. start -2
     * or start 7 places the caret at end when 0..5, else at 5.
     */
    private class SelectionRunnable(
        private val selectionStart: Int,
        private val selectionEnd: Int,
        private val editText: EditText,
        private val selectionLength: Int,
        private val cursor: Int
    ) : Runnable {

        override fun run() {
            when {
                selectionStart < -1 -> {
                    when {
                        selectionEnd < -1 -> {
                            editText.setSelection(selectionLength)
                        }
                        selectionEnd < 0 -> {
                            editText.setSelection(selectionLength)
                        }
                        selectionEnd > selectionLength -> {
                            editText.setSelection(selectionLength)
                        }
                        else -> {
                            editText.setSelection(selectionEnd)
                        }
                    }
                }
                selectionStart < 0 -> {
                    when {
                        cursor < -1 -> {
                            editText.setSelection(selectionLength)
                        }
                        cursor < 0 -> {
                            editText.setSelection(selectionLength)
                        }
                        cursor > selectionLength -> {
                            editText.setSelection(0)
                        }
                        else -> {
                            editText.setSelection(cursor)
                        }
                    }
                }
                selectionStart > selectionLength -> {
                    when {
                        selectionEnd < -1 -> {
                            editText.setSelection(selectionLength)
                        }
                        selectionEnd < 0 -> {
                            editText.setSelection(selectionLength)
                        }
                        selectionEnd > selectionLength -> {
                            editText.setSelection(selectionLength)
                        }
                        else -> {
                            editText.setSelection(selectionEnd)
                        }
                    }
                }
                else -> {
                    when {
                        selectionEnd < -1 -> {
                            editText.setSelection(selectionStart, selectionLength)
                        }
                        selectionEnd < 0 -> {
                            editText.setSelection(selectionStart, selectionLength)
                        }
                        selectionEnd > selectionLength -> {
                            editText.setSelection(selectionStart, selectionLength)
                        }
                        else -> {
                            editText.setSelection(selectionStart, selectionEnd)
                        }
                    }
                }
            }
        }
    }

}
