package com.syvonix.lib.applet.widget

import android.content.Context

/** The layer of a page that holds its camera previews. */
open class CameraContainerView(context: Context) : BaseFrameLayout(context)
