/*
 * Requests runtime permissions through the activity result registry and reports one of three
 * outcomes to the callbacks set before go. Permissions already held are filtered out first, so no
 * dialog appears when all are granted.
 */
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

fun isPermissionGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

fun Activity.askForPermissions(vararg permissions: String) = PermissionRequest(this, arrayOf(*permissions))

/**
 * Asks the system for the permissions not yet granted and reports one outcome: all granted; some
 * denied (the denied ones); or denied where the system won't ask again (disallowed).
 */
class PermissionRequest(private val activity: Activity, private val permissions: Array<String>) {

    private var granted: () -> Unit = {}
    private var denied: (Array<String>) -> Unit = {}
    private var disallowed: () -> Unit = {}

    fun onGranted(action: () -> Unit) = apply { granted = action }

    fun onDenied(action: (Array<String>) -> Unit) = apply { denied = action }

    fun onDisallowByApplet(action: () -> Unit) = apply { disallowed = action }

    fun go() {
        val missing = permissions.filterNot { isPermissionGranted(activity, it) }
        if (missing.isEmpty()) {
            granted()
            return
        }
        val registry = (activity as? ComponentActivity)?.activityResultRegistry
        // Without a ComponentActivity there is no registry, so every missing permission is
        // reported as denied without asking.
        if (registry == null) {
            denied(missing.toTypedArray())
            return
        }
        // Declared before registering so the result callback can unregister its own launcher; the
        // registry is used without a lifecycle owner, so nothing else removes it.
        var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
        launcher = registry.register("fin_permission_${KEYS.incrementAndGet()}",
            ActivityResultContracts.RequestMultiplePermissions()) { result ->
            launcher?.unregister()
            // A permission absent from the result map counts as refused. Example: with CAMERA and
            // RECORD_AUDIO missing, the result is CAMERA true and RECORD_AUDIO false; if the
            // system would still show a rationale for RECORD_AUDIO, denied gets [RECORD_AUDIO],
            // else disallowed runs.
            val refused = missing.filter { result[it] != true }
            when {
                refused.isEmpty() -> granted()
                refused.none { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } -> disallowed()
                else -> denied(refused.toTypedArray())
            }
        }
        launcher.launch(missing.toTypedArray())
    }

    private companion object {
        /**
         * A counter that makes each registration key unique across requests.
         */
        val KEYS = AtomicInteger()
    }
}
