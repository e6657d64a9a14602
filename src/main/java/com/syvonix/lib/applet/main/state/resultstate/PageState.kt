package com.syvonix.lib.applet.main.state.resultstate

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/** The applet runs and shows a page: opened how ([startType]) and which ([pagePath]). */
internal class PageState(
    activity: FinAppHomeActivity,
    val startType: String,
    val pagePath: String
) : AbsFinAppletState(activity)
