package com.syvonix.lib.applet.modules.base

import androidx.appcompat.app.AppCompatActivity

/** The base of the SDK's activities. */
open class BaseActivity : AppCompatActivity()
