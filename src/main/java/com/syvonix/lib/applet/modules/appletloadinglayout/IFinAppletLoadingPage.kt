package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * The page shown while the applet loads, and its failure view. A host may give its own through
 * the UI config's loadingLayoutCls: a subclass with a (Context) constructor.
 */
abstract class IFinAppletLoadingPage(context: Context) : FrameLayout(context) {

    abstract val loadingLayout: View

    abstract val failureLayout: View
}
