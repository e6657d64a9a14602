package com.syvonix.lib.applet.media.gif

/** A view that shows a GIF's frames as its adapter plays them. */
interface GifView
