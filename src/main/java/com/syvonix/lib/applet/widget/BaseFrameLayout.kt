package com.syvonix.lib.applet.widget

import android.content.Context
import android.widget.FrameLayout

/** The SDK's layer of native views over a page. */
open class BaseFrameLayout(context: Context) : FrameLayout(context)
