/*
 * True only when the format equals "png" exactly; the comparison is case-sensitive.
 */
package com.syvonix.lib.applet.canvas.draw

internal class IsPngCheck(private val format: String) : () -> Boolean {
    override fun invoke() = format == "png"
}
