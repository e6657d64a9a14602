package com.syvonix.lib.applet.media.video.server

/** Whether the video server can be called: its players run in the applet's own process, so always. */
object VideoServerGate {

    const val isAvailable = true
}
