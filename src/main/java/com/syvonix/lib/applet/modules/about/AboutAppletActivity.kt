package com.syvonix.lib.applet.modules.about

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader

/**
 * The page about an applet, from the more menu: its logo, name, version and organisation, as the
 * intent names them ("appAvatar", "appTitle", "appVersion", "groupName").
 */
class AboutAppletActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_about_applet)
        title = intent.getStringExtra("appTitle")
        findViewById<TextView>(R.id.fin_applet_about_name)!!.text = title
        findViewById<TextView>(R.id.fin_applet_about_version)!!.text =
            getString(R.string.fin_applet_about_version, intent.getStringExtra("appVersion").orEmpty())
        findViewById<TextView>(R.id.fin_applet_about_organisation)!!.text = intent.getStringExtra("groupName")
        val logo = findViewById<ImageView>(R.id.fin_applet_about_logo)!!
        // Without a logo, or until it loads, the plain square stands for it.
        intent.getStringExtra("appAvatar")?.takeIf { it.isNotBlank() }?.let {
            ImageLoader.get(this).load(it, object : BitmapCallback {
                override fun onLoadSuccess(b: Bitmap) { logo.post { logo.setImageBitmap(b) } }
                override fun onLoadFailure() {}
            })
        }
    }
}
