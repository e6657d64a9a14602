package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import com.syvonix.lib.applet.media.video.context.VideoPlayer

/** Which player, if any, the applet shows in picture-in-picture. */
object PictureInPictureManager {

    private var current: VideoPlayer? = null

    fun isInPictureInPicture(activity: Activity) = activity.isInPictureInPictureMode

    fun currentPlayer(): VideoPlayer? = current
}
