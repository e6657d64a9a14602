package com.syvonix.lib.applet.modules.about

import android.os.Bundle
import android.widget.TextView
import com.syvonix.lib.applet.modules.base.BaseActivity

/** The page about an applet: it shows the title the intent names ("appTitle"). */
class AboutAppletActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("appTitle")
        setContentView(TextView(this).apply { text = title })
    }
}
