/*
 * Lets an applet turn screen-capture protection on or off for its hosting activity by setting or
 * clearing the window's FLAG_SECURE. A request goes through three gates in order: the value must
 * be "hidden" or "none", the screenshot config must permit the call, and the context must be an
 * Activity. Only after all three does the flag change and success get reported.
 */
package com.syvonix.lib.applet.capture

import android.app.Activity
import android.content.Context
import android.view.WindowManager

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppConfigPriority
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext

import org.json.JSONObject

internal class VisualEffectApi(context: Context, private val appContext: FinAppContext) : BaseApi(context) {

    companion object {
        private const val API_SET_VISUAL_EFFECT = "setVisualEffectOnCapture"
    }

    override fun apis(): Array<String> {
        return arrayOf(API_SET_VISUAL_EFFECT)
    }

    /**
     * Events not listed in apis() match no branch, so their callback is never invoked.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_SET_VISUAL_EFFECT -> setVisualEffect(event, param, callback)
        }
    }

    private fun setVisualEffect(event: String, param: JSONObject, callback: ICallback) {
        val visualEffect = param.optString("visualEffect")
        // Any other value, including an absent "visualEffect" key, is rejected before any config
        // is read.
        if (visualEffect != "none" && visualEffect != "hidden") {
            callback.onFail(apiFail(event, "invalid request data"))
            return
        }

        // The call is allowed when screenShotPriority is APPLET_FILE; under any other priority it
        // is allowed only if the applet's appConfig has enableScreenShot set.
        if (appContext.finAppConfig.screenShotPriority != FinAppConfigPriority.APPLET_FILE
            && !appContext.appConfig.enableScreenShot
        ) {
            callback.onFail(apiFail(event, "invalid request"))
            return
        }

        // When the context is not an Activity, the method returns without calling onSuccess or
        // onFail.
        val activity = context as? Activity
        if (activity != null) {
            when (visualEffect) {
                "hidden" -> {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    callback.onSuccess(apiOk(event))
                }
                "none" -> {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    callback.onSuccess(apiOk(event))
                }
            }
        }
    }

}
