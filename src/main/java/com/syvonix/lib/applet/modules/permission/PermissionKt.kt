package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

private val requests = AtomicInteger()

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
) {
    val missing = permissions.filter {
        ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }.toTypedArray()
    if (missing.isEmpty()) {
        onGranted()
        return
    }
    val registry = (this as? ComponentActivity)?.activityResultRegistry ?: return onDenied(missing)
    var launcher: ActivityResultLauncher<Array<String>>? = null
    launcher = registry.register(
        "permissions#${requests.incrementAndGet()}", ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        launcher?.unregister()
        val denied = missing.filter { result[it] != true }.toTypedArray()
        when {
            denied.isEmpty() -> onGranted()
            denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(this, it) } -> onDisableAuthorized()
            else -> onDenied(denied)
        }
    }
    launcher.launch(missing)
}
