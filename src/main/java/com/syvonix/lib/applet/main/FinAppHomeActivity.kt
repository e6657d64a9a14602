package com.syvonix.lib.applet.main

/** The applet activity: it runs one applet from its start intent. */
class FinAppHomeActivity : FinAppBaseActivity()
