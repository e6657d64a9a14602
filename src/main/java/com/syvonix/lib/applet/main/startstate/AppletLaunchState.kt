/*
 * A start-phase state whose constructor calls onCreate immediately, so its setup runs on
 * construction.
 */
package com.syvonix.lib.applet.main.startstate

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

class AppletLaunchState(activity: FinAppHomeActivity) : AbsFinAppletState(activity) {
    init {
        onCreate()
    }
}
