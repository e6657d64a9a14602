package com.syvonix.lib.applet.widget

import android.content.Context
import android.widget.FrameLayout

/** The layer of a page that holds its camera previews. */
open class CameraContainerView(context: Context) : FrameLayout(context)
