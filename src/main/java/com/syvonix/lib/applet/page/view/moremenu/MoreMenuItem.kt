package com.syvonix.lib.applet.page.view.moremenu

/** An entry the host adds to an applet's more menu. */
data class MoreMenuItem(val id: String, val title: String, val type: MoreMenuType)
