/*
 * Stand-in for the maker's logging library (see XLog.kt): the state-change line the SDK's state
 * manager writes.
 */
package com.syvonix.xlog

import android.util.Log
import com.syvonix.lib.applet.main.state.FinAppState
import com.syvonix.lib.applet.main.state.FinAppStateManager

/** Logs an applet's move from one state to the next. */
fun printDifference(manager: FinAppStateManager, appId: String, from: FinAppState, to: FinAppState) {
    XLog.getInstance().log(Log.INFO, manager.javaClass.simpleName, "${from.getName()} -> ${to.getName()}", appId)
}
