/*
 * Forwards each finished edit from a single watched PageInputEditText to textEditor, holding that
 * field only through a weak reference. attach registers this watcher on the new field, detach
 * unregisters it, and afterTextChanged sends the full current text to dispatchToActive before
 * calling onTextEdited.
 */
package com.syvonix.lib.applet.page.components.input

import android.text.Editable
import android.text.TextWatcher
import com.syvonix.lib.applet.client.FinAppTrace
import java.lang.ref.WeakReference

/**
 * Listens to one PageInputEditText at a time and pushes each finished edit to textEditor.
 */
internal class TextEditorWatcher(private val textEditor: TextEditor) : TextWatcher {

    private var watchingEtRef: WeakReference<PageInputEditText>? = null

    fun attach(et: PageInputEditText) {
        // Unregisters from any previous field first, so only one field ever reports into
        // textEditor.
        detach()
        watchingEtRef = WeakReference(et)
        watchingEtRef?.get()?.addTextChangedListener(this)
    }

    override fun afterTextChanged(s: Editable) {
        // If the field has been garbage-collected, the edit is dropped and textEditor is not
        // notified.
        watchingEtRef?.get()?.let {
            textEditor.dispatchToActive(it, s.toString(), false)
            textEditor.onTextEdited()
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        FinAppTrace.d(TAG, "beforeTextChanged $s, $start, $count, $after")
    }

    override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        FinAppTrace.d(TAG, "onTextChanged $s, $start, $count, $after")
    }

    fun detach() {
        watchingEtRef?.get()?.removeTextChangedListener(this)
        watchingEtRef?.clear()
        watchingEtRef = null
    }

    companion object {

        private const val TAG = "TextEditorWatcher"
    }
}
