package com.syvonix.lib.applet.db.entity

/** When a user last used an applet, and how often. */
class UsedApplet(val id: String, val timeLastUsed: Long?, val numberUsed: Int?, val userId: String?)
