package com.syvonix.lib.applet.model

import android.view.View

/** A WebRTC plugin's video: the surface it draws on and where the page places it, in dp. */
class WebRTCVideo(val params: Params, val surfaceView: View) {

    class Params(val position: Position?)

    class Position(val width: Float, val height: Float, val left: Float, val top: Float)
}
