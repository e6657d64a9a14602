package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.syvonix.lib.applet.client.FinAppConfig

/** "dark" or "light", as the system's night mode is. */
fun currentTheme(context: Context): String {
    val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    return if (night == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
}

/** Follows the system's night mode only where the host asks the applet to adapt to it. */
fun applyDarkMode(delegate: AppCompatDelegate, uiConfig: FinAppConfig.UiConfig?) {
    delegate.localNightMode = if (uiConfig?.isAutoAdaptDarkMode == true) {
        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    } else {
        AppCompatDelegate.MODE_NIGHT_NO
    }
}
