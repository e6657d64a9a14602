/*
 * Page-close callback whose default onClose dispatches the close type to optional hooks; only
 * onCloseDone must be implemented.
 */
package com.syvonix.lib.applet.page

interface NavigationCloseListener {
    fun onNavigateBack() {
    }

    fun onNavigateTo() {
    }

    fun onClose(closeType: String) {
        if (closeType == "navigateBack") {
            onNavigateBack()
        }
        if (closeType == "navigateTo") {
            onNavigateTo()
        }
    }

    fun onCloseDone(closeType: String?)
}
