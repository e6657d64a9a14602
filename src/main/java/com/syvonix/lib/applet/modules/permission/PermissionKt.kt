package com.syvonix.lib.applet.modules.permission

import android.app.Activity

/**
 * Asks the system for the permissions the activity lacks. [onGranted] runs once all are held;
 * [onDisableAuthorized] when the user refused one for good (the system won't ask again), else
 * [onDenied] with the ones refused.
 */
fun Activity.checkPermissions(
    permissions: Array<String>,
    onGranted: () -> Unit,
    onDenied: (Array<String>) -> Unit,
    onDisableAuthorized: () -> Unit
) = PermissionRequest(this, permissions).onGranted(onGranted).onDenied(onDenied)
    .onDisallowByApplet(onDisableAuthorized).go()
