/*
 * Closes the page's text editor whenever the text area confirm bar reports a confirm.
 */
package com.syvonix.lib.applet.page.components.input

import com.syvonix.lib.applet.page.PageCore

internal class ConfirmBarCallback(private val pageCore: PageCore) : TextAreaConfirmBar.ConfirmCallback{

    override fun onConfirm() {
        pageCore.hideTextEditor()
    }
}
