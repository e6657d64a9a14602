package com.syvonix.lib.applet.media.video

import android.content.Context
import android.widget.FrameLayout

/**
 * The window a video plays in full screen (id fin_applet_player_window). The video component
 * itself is left out of the build, so no player enters full screen.
 */
class VideoView(context: Context) : FrameLayout(context) {

    fun isFullScreen(): Boolean = false
}
