package com.syvonix.lib.applet.rest.model

/** The licence config as the store serves it: cipher text that only the licence core opens. */
class LicenseConfigCipherText(val cipherText: String? = null)

/** A store's licence config, as the licence core opens it. */
class LicenseConfig(val config: LicenseConfigInfo? = null)

/** What the licence turns on: the common APM report, and the URL it goes to. */
class LicenseConfigInfo(val openCommonAPM: Boolean? = null, val commonAPMUrl: String? = null)
