package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    /** Hides the soft keyboard from the activity's focused view, or its window's. */
    fun hideSoftInput(context: Context) {
        val activity = context as? Activity ?: return
        hideSoftInput(activity, activity.currentFocus)
    }

    /** Hides the soft keyboard that [view] (or else the activity's window) holds. */
    fun hideSoftInput(activity: Activity, view: View?) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow((view ?: activity.window.decorView).windowToken, 0)
    }

    /** Focuses [view] and opens the soft keyboard for it. */
    fun showSoftInput(view: View) {
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
