package com.syvonix.lib.applet.main.downloadstate

import com.syvonix.lib.applet.main.FinAppHomeActivity

class UnzipAppletState(activity: FinAppHomeActivity) : BaseDownloadState(activity) {
    /**
     * onCreate runs from the constructor, so creating this state also starts it.
     */
    init {
        onCreate();
    }
}
