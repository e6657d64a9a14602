/*
 * Wraps a frame's raw bytes as the open data property.
 */
package com.syvonix.lib.applet.media.transform

open class RawFrame(val data: ByteArray, width: Int, height: Int, size: Int)
