package com.syvonix.lib.applet.client

/** Whose setting wins: the host's global config, or the applet's own app config file. */
enum class FinAppConfigPriority {
    GLOBAL,
    APPLET_FILE
}
