package com.syvonix.lib.applet.page.view.moremenu

/** How a host's more-menu item acts: [ON_MINI_PROGRAM] hands the applet's share data to the host. */
enum class MoreMenuType {
    COMMON,
    ON_MINI_PROGRAM
}
