package com.syvonix.lib.applet.rest.model

/**
 * An applet's privacy setting, stored per appId.
 */
class PrivacySetting(val appId: String = "")
