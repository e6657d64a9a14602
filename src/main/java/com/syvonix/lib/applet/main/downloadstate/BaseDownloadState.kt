package com.syvonix.lib.applet.main.downloadstate

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/**
 * Common parent of the states the download events enter; it adds nothing to AbsFinAppletState.
 */
abstract class BaseDownloadState(activity: FinAppHomeActivity) :
    AbsFinAppletState(activity)
