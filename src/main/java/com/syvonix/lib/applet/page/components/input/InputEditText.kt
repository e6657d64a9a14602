/*
 * An EditText whose input connection is wrapped so that registered listeners see each text commit
 * from the IME, and a single-character delete becomes a DEL key down and up pair. Listeners added
 * before the IME has a connection wait in pendingListeners. They are copied in when
 * onCreateInputConnection builds the wrapper. Listeners added later go straight to the current
 * wrapper. Detaching from the window clears both sets.
 */
package com.syvonix.lib.applet.page.components.input

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText

@SuppressLint("AppCompatCustomView")
open class InputEditText(
    context: Context,
    attrs: AttributeSet?
) : EditText(context, attrs) {

    private var inputConnection: CallbackInputConnection? = null
    /**
     * Stored as a set, so adding the same listener twice has no extra effect.
     */
    private var pendingListeners: MutableSet<CallbackInputConnection.CommitListener>? = null

    fun addCommitListener(callback: CallbackInputConnection.CommitListener) {
        val connection = inputConnection
        if (connection == null) {
            pendingListeners = pendingListeners ?: mutableSetOf()
            pendingListeners?.add(callback)
        } else {
            // Listeners added here go only to the current wrapper, so a wrapper built by a later
            // onCreateInputConnection does not receive them.
            connection.addListener(callback)
        }
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        // Each call builds a new wrapper and replaces the previous one; only pendingListeners are
        // copied into it.
        inputConnection = CallbackInputConnection(super.onCreateInputConnection(outAttrs), true)
        if (!pendingListeners.isNullOrEmpty()) {
            inputConnection?.addListeners(pendingListeners!!)
        }
        return inputConnection!!
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        release()
    }

    private fun release() {
        inputConnection?.clearListeners()
        pendingListeners?.clear()
        pendingListeners = null
    }

    /**
     * Wraps the connection that EditText created and passes the mutable flag to
     * InputConnectionWrapper unchanged.
     */
    class CallbackInputConnection(connection: InputConnection?, mutable: Boolean) :
        InputConnectionWrapper(connection, mutable) {

        private var listeners: MutableSet<CommitListener>? = null

        interface CommitListener {
            fun onCommitText(text: CharSequence?, newCursorPosition: Int)
        }

        fun addListeners(callback: Set<CommitListener>) {
            listeners = listeners ?: mutableSetOf()
            listeners?.addAll(callback)
        }

        /**
         * Listeners are notified before the text reaches the editor, so they cannot yet read it
         * from the field.
         */
        override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
            forEachListener {
                it.onCommitText(text, newCursorPosition)
            }
            return super.commitText(text, newCursorPosition)
        }

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            // we treat it as backspace
            return handleBackspace(beforeLength, afterLength)
                ?: super.deleteSurroundingText(beforeLength, afterLength)
        }

        override fun deleteSurroundingTextInCodePoints(
            beforeLength: Int,
            afterLength: Int
        ): Boolean {
            // we treat it as backspace
            return handleBackspace(beforeLength, afterLength)
                ?: super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
        }

        /**
         * Returns null for "not handled", so callers fall back to the default delete. For example,
         * (1, 0) sends DEL down then up, while (2, 0) or (1, 1) returns null. The && stops before
         * the up event if the down event fails, and the result is true only when both sends
         * succeed.
         */
        private fun handleBackspace(beforeLength: Int, afterLength: Int): Boolean? {
            if (beforeLength == 1 && afterLength == 0) {
                // treat as a backspace event - dispatch key-events
                return sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
                        sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            }
            return null
        }

        fun addListener(callback: CommitListener) {
            listeners = listeners ?: mutableSetOf()
            listeners?.add(callback)
        }


        fun clearListeners() {
            listeners?.clear()
            listeners = null
        }

        /**
         * With no listeners registered, or after clearListeners, nothing is called.
         */
        private fun forEachListener(action: (CommitListener) -> Any) {
            listeners?.let {
                it.forEach { listener -> action(listener) }
            }
        }
    }
}
