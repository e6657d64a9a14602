package com.syvonix.lib.applet.media.video

import android.content.Context
import android.widget.FrameLayout

/**
 * The window a video plays in full screen (id fin_applet_player_window), over the applet's
 * content; VideoWindowManager puts the full-screen player in it.
 */
class VideoView(context: Context) : FrameLayout(context) {

    fun isFullScreen(): Boolean = childCount > 0 && visibility == VISIBLE
}
