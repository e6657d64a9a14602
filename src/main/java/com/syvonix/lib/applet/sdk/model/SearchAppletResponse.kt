/*
 * A type with no fields or members, so instances carry no data.
 */
package com.syvonix.lib.applet.sdk.model

class SearchAppletResponse
