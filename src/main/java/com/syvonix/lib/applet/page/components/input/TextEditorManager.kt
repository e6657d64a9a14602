/*
 * Routes page input commands to one of two lazily created handlers: a TextInputController for
 * single-line inputs and a TextAreaEditor for text areas, both on the same editor layout. Show,
 * update and refresh calls choose their handler by method. Keyboard height and layout changes go
 * to the handler matching the bound edit text's type, and only when an edit text is bound. The
 * manager observes keyboard height from onResume until onPause or onDestroy.
 */
package com.syvonix.lib.applet.page.components.input

import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.KeyboardUtils

internal class TextEditorManager constructor(
    private val activity: FinAppHomeActivity,
    private val pageCore: PageCore,
    textEditorLayout: FrameLayout
) : InputPresenter {

    /**
     * Starts as an unbound placeholder with id -1 until bindEditText replaces it, so getInputId
     * returns -1 and dispatches are skipped before binding.
     */
    override var editText: PageInputEditText = PageInputEditText(activity)
        private set
    private val inputLazy = lazy { TextInputController(activity, pageCore, textEditorLayout) }
    private val textAreaLazy = lazy { TextAreaEditor(activity, pageCore, textEditorLayout) }

    override fun dispatchEvent(params: String) {
        inputHandler.update(params) as UpdateInputParams?
    }

    override fun dispatchEventWithData(params: String, callbackId: String) {
        textAreaHandler.show(PageInputEditText.EditorType.TEXTAREA, params, callbackId)
    }

    override fun sendCustomEvent(params: String, callbackId: String) {
        inputHandler.show(PageInputEditText.EditorType.INPUT, params, callbackId)
    }

    override fun clearInput() {
        // The bound edit text's custom keyboard flag decides whether the page's own keyboard view
        // or the system soft input is hidden.
        if (editText.isCustomKeyboard()) {
            pageCore.idKeyboard.hide()
        } else {
            KeyboardUtils.hideSoftInput(activity)
        }
    }

    override fun sendToPage(params: String, callbackId: String) {
        inputHandler.update(params, callbackId)
    }

    override fun evaluateScript(params: String, callbackId: String) {
        textAreaHandler.update(params, callbackId)
    }


    override fun onDestroy() {
        pageCore.keyboardHeightProvider.removeObserver(this)
    }

    override fun onPause() {
        // Pausing removes the keyboard observer the same way destroy does, and onResume adds it
        // back.
        onDestroy()
    }

    override fun onResume() {
        pageCore.keyboardHeightProvider.addObserver(this)
    }

    override fun getInputId(): Long {
        return editText.inputId
    }

    override fun onLayoutChanged(lastOrientation: Int, orientation: Int) {
        FinAppTrace.d(TAG, "onOrientationChanged $lastOrientation, $orientation")
        dispatchToActive {
            it.onOrientationChanged(lastOrientation, orientation)
        }
    }

    override fun onHeightChanged(height: Int, orientation: Int, showing: Boolean) {
        FinAppTrace.d(TAG, "onKeyboardHeightChanged $height, $orientation, $showing")
        dispatchToActive {
            it.onKeyboardHeightChanged(height)
        }
    }

    override fun bindEditText(editText: PageInputEditText) {
        this.editText = editText
    }

    override fun getCursorRange(): Pair<Int, Int>? {
        // The input handler's selection wins; the text area is asked only when that is null.
        // Either access creates its handler if it does not exist yet.
        val p = inputHandler.getSelectionRange()
        return p ?: textAreaHandler.getSelectionRange()
    }

    override fun refresh() {
        // Refresh sends only the text area's keyboard confirm event.
        textAreaHandler.sendConfirmEvent()
    }

    private val editorType: PageInputEditText.EditorType
        get() {
            // Reading type before it is set throws, which is why dispatchToActive checks isBound()
            // first.
            return editText.type
        }

    private val inputHandler: TextInputController
        get() {
            return inputLazy.value
        }

    private val textAreaHandler: TextAreaEditor
        get() {
            return textAreaLazy.value
        }

    private fun dispatchToActive(action: (handler: TextEditor) -> Unit) {
        if (editText.isBound()) {
            action.invoke(resolveActiveHandler())
        }
    }

    private fun resolveActiveHandler(): TextEditor {
        // Any type other than INPUT goes to the text area handler.
        return when (editorType) {
            PageInputEditText.EditorType.INPUT -> inputHandler
            else -> textAreaHandler
        }
    }

    companion object {
        private const val TAG = "TextEditorManager"
    }
}
