package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * The applet's settings screen (openSetting): a switch for each scope the applet asked for, which
 * the user may turn on or off. The intent names the applet ("appId", "appTitle").
 */
class AppletScopeSettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_scope_setting)
        findViewById<TextView>(R.id.fin_applet_scope_title)!!.text = intent.getStringExtra("appTitle")
        val manager = AppletScopeManager(this, intent.getStringExtra("appId").orEmpty())
        val list = findViewById<LinearLayout>(R.id.fin_applet_scope_list)!!
        manager.getAppletScopeList(false).forEach { bean ->
            list.addView(Switch(this).apply {
                setText(bean.descriptionRes)
                isChecked = bean.isAllow
                setOnCheckedChangeListener { _, checked -> manager.setScopeStatus(bean.scope, checked) }
            })
        }
        setResult(RESULT_OK)
    }
}
