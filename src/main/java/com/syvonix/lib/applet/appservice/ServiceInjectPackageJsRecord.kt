package com.syvonix.lib.applet.appservice

import android.webkit.ValueCallback

/**
 *
 *
 * Description: 注入pageframe.js或package js的记录
 *
 *
 */
data class ServiceInjectPackageJsRecord(
    val key: String,
    val packageJss: List<String>,
    val valueCallback: ValueCallback<String>
)
