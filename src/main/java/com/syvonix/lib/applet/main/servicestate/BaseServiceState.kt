/*
 * Shared parent for the service-phase states; it adds nothing to AbsFinAppletState.
 */
package com.syvonix.lib.applet.main.servicestate

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

internal abstract class BaseServiceState(activity: FinAppHomeActivity) :
    AbsFinAppletState(activity) {

}
