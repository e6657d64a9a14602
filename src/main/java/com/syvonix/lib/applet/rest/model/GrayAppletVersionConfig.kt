package com.syvonix.lib.applet.rest.model

/**
 * One gray-release targeting pair, such as ("phoneModels", "Pixel") or a host's own key.
 */
class GrayAppletVersionConfig(val key: String, val value: Any)
