package com.syvonix.lib.applet.api

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.store.StoreServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The sample applet run to its first page from the store stand-in where the demo points, and
 * its service layer's side of the bridge: calls as the base library's JS makes them, and what the
 * SDK evaluates back.
 */
class RunningApplet {

    val app = RuntimeEnvironment.getApplication()!!
    private val store: StoreServer = Harness.startStore()
    val controller = Harness.launchDemo(app)
    val activity: FinAppHomeActivity = Harness.runToFirstPage(controller.get())

    fun stop() = store.stop()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun lastScript(): String =
        shadowOf(activity.finAppletContainer.appService!!.getChildAt(0) as WebView).lastEvaluatedJavascript.orEmpty()

    /** Calls [event] through the bridge; the answer the SDK gives back for it. */
    fun call(event: String, params: String = "{}"): JSONObject {
        Harness.serviceBridge(activity).invoke(event, params, "7")
        idle()
        return answer()
    }

    /** The answer in the last script, which must be a callback. */
    fun answer(): JSONObject {
        val script = lastScript()
        check(script.contains("invokeCallbackHandler(7,")) { script }
        return JSONObject(script.substringAfter("invokeCallbackHandler(7,").removeSuffix(")"))
    }

    /** The params of [event] if the last script sends it to the service, else null. */
    fun event(event: String): JSONObject? = lastScript().takeIf { it.contains("subscribeHandler('$event',") }
        ?.let { JSONObject(it.substringAfter("subscribeHandler('$event',").substringBeforeLast(",")) }

    /** Answers the system's permission dialog the SDK opened: granted or not. */
    fun answerPermissions(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission!!
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, data))
        idle()
    }
}
