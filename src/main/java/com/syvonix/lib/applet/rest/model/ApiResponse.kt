package com.syvonix.lib.applet.rest.model

/**
 * The store's reply envelope: the payload under data, and the hashcode of the applet version it
 * describes, which the next request sends back so an unchanged applet comes without data.
 */
class ApiResponse<T>(val data: T? = null, val hashcode: String? = null)
