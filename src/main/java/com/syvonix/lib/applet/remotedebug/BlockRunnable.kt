/*
 * Wraps a Kotlin lambda as a Runnable and ignores whatever value the lambda returns.
 */
package com.syvonix.lib.applet.remotedebug

class BlockRunnable(private val block: () -> Any?) : Runnable {

    override fun run() {
        block.invoke()
    }
}
