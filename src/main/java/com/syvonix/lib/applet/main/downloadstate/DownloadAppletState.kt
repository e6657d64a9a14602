/*
 * A download state that runs onCreate right when it is constructed.
 */
package com.syvonix.lib.applet.main.downloadstate

import com.syvonix.lib.applet.main.FinAppHomeActivity

class DownloadAppletState(activity: FinAppHomeActivity) : BaseDownloadState(activity) {
    init {
        onCreate()
    }
}
