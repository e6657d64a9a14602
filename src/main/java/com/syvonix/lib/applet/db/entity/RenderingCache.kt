package com.syvonix.lib.applet.db.entity

/** A page's rendering kept to show at the applet's next start. */
class RenderingCache(val id: String)
