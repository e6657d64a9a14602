/*
 * Applies MainAdaptive's behaviour to the home activity unchanged, without overriding anything.
 */
package com.syvonix.lib.applet.adaptive.portrait

import com.syvonix.lib.applet.adaptive.MainAdaptive
import com.syvonix.lib.applet.main.FinAppHomeActivity

class HomePortraitController(activity: FinAppHomeActivity) : MainAdaptive(activity)
