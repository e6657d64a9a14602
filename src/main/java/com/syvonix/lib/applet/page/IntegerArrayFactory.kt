/*
 * Function object yielding a fresh two-element array of null Ints per call.
 */
package com.syvonix.lib.applet.page

object IntegerArrayFactory : () -> Array<Int?> {
    override fun invoke(): Array<Int?> = arrayOfNulls<Int>(2)
}
