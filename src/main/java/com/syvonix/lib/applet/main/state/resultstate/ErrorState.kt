package com.syvonix.lib.applet.main.state.resultstate

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error

/** The launch ended in an error, shown on the loading page's failure view. */
internal class ErrorState(
    activity: FinAppHomeActivity,
    val error: Error,
    val packageErrorEnable: Boolean
) : AbsFinAppletState(activity)
