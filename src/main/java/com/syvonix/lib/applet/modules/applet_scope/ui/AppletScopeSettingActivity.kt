package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import android.widget.TextView
import com.syvonix.lib.applet.modules.base.BaseActivity

/** The settings page of the applet the intent names ("appId", "appTitle"): it shows its title. */
class AppletScopeSettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("appTitle")
        setContentView(TextView(this).apply { text = title })
    }
}
