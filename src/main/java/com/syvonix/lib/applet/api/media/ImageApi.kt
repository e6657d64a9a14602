/*
 * Exposes five image-related applet calls and routes each one by event name to a lazily created
 * ImageModuleHandler, which does the actual work and also receives activity results. invoke is the
 * single entry point: it drops calls with a null param, dispatches the known events and fails
 * unknown ones. Saving to the photo album is gated by a scope request for writing to the album,
 * and only a granted result reaches the handler.
 */
package com.syvonix.lib.applet.api.media

import android.content.Intent

import com.syvonix.lib.applet.api.ApiCallbacks
import com.syvonix.lib.applet.api.ApiCallbacks.ApiCallback
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.base.BaseActivity

import org.json.JSONObject

class ImageApi(
    mActivity: BaseActivity,
    mApiListener: ApiListener
) : ApiCallbacks(mActivity) {

    /**
     * These names must stay in step with the when branches in invoke; a name listed here but not
     * matched there falls through to onFail.
     */
    override fun apis(): Array<String> {
        return arrayOf("chooseImage", "previewImage", "previewMedia", "compressImage", "saveImageToPhotosAlbum")
    }

    private val activity = mActivity
    private val apiListener = mApiListener

    /**
     * Created on first use, so either an invoked API or a delivered activity result builds it, and
     * both then share the same instance.
     */
    private val imageModuleHandler by lazy { ImageModuleHandler(activity, apiListener) }

    private val appContext = mApiListener.appContext

    /**
     * Forwarded unchanged to the handler; this class inspects none of the result arguments itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        imageModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    private fun chooseImage(event: String, param: JSONObject, callback: ApiCallback) {
        FinAppTrace.d("ImageModule", "chooseImage param=$param")
        imageModuleHandler.chooseImage(event, param, callback)
    }

    private fun previewImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewImage(param, callback)
    }

    private fun previewMedia(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewMedia(param, callback)
    }

    private fun compressImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.compressImage(param, callback)
    }

    override fun invoke(event: String?, param: JSONObject?, callback: ApiCallback) {
        FinAppTrace.d("ImageModule", "invoke event=$event param=$param callback=$callback")
        // A null param ends the call here without invoking the callback at all.
        param ?: return
        when (event) {
            "chooseImage" -> {
                chooseImage(event, param, callback)
            }
            "previewImage" -> {
                previewImage(param, callback)
            }
            "previewMedia" -> {
                previewMedia(param, callback)
            }
            "saveImageToPhotosAlbum" -> {
                saveImage(event, param, callback)
            }
            "compressImage" -> {
                compressImage(param, callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    /**
     * The scope check runs before any save; on denial authDeny reports on the callback with this
     * event name and the handler is never called.
     */
    private fun saveImage(event: String, param: JSONObject, callback: ICallback) {
        val scopeManager = AppletScopeManager(context, appContext.appId ?: "")
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.writePhotosAlbum")
        scopeManager.requestScope(scopeRequest) { result ->
            if (result) {
                imageModuleHandler.saveImage(event, param, callback)
            } else {
                authDeny(callback, event)
            }
        }
    }
}
