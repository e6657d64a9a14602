/*
 * Serves three applet-facing calls about permission scopes for the current applet: opening the
 * scope settings screen, reading the stored grant for each scope, and requesting one scope. Each
 * call goes through invoke, which picks the handler by event name; names it does not know get no
 * callback at all. Opening settings starts AppletScopeSettingActivity for a result. When that
 * result comes back under the same request code, the settings are read again and returned on the
 * callback, so the caller sees what the user changed. Scope data is read through a new
 * AppletScopeManager built from the applet id on each call.
 */
package com.syvonix.lib.applet.api.applet

import android.content.Context
import android.content.Intent

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity

import org.json.JSONObject

internal class ScopeSettingApi(
        context: Context,
        private val appContext: FinAppContext
) : BaseApi(context) {

    companion object {
        private const val ACTION_START_SETTING = "openSetting"
        private const val ACTION_GET_SETTING = "getSetting"
        private const val ACTION_AUTHORIZE = "authorize"

        /**
         * Tags the settings screen's activity result so onActivityResult can match it to the
         * openSetting call.
         */
        private const val REQUEST_CODE_GET_SETTING = 1024
    }

    override fun apis(): Array<String> {
        return arrayOf(ACTION_START_SETTING, ACTION_GET_SETTING, ACTION_AUTHORIZE)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            ACTION_START_SETTING -> startSettingActivity(callback)
            ACTION_GET_SETTING -> queryAuthSetting(event, callback)
            ACTION_AUTHORIZE -> requestAuthorize(event, param, callback)
        }
    }

    /**
     * Results with any other request code are left to the base class. The result code and data are
     * not checked, so a cancelled settings screen still answers with the current settings under
     * the openSetting event name.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        super.onActivityResult(requestCode, resultCode, data, callback)
        when (requestCode) {
            REQUEST_CODE_GET_SETTING -> {
                callback?.let {
                    queryAuthSetting(ACTION_START_SETTING, it)
                }
            }
        }
    }

    private fun startSettingActivity(callback: ICallback) {
        val intent = Intent(context, AppletScopeSettingActivity::class.java).apply {
            putExtra("appId", appContext.appId)
            putExtra("appTitle", appContext.finAppInfo.appTitle)
        }
        // No success is sent here; the caller is answered from onActivityResult once the screen
        // returns.
        callback.startActivityForResult(intent, REQUEST_CODE_GET_SETTING)
    }

    /**
     * Builds an authSetting object that maps each scope name to whether it is allowed, with
     * foreground and background location merged.
     */
    private fun queryAuthSetting(event: String, callback: ICallback) {
        val appId = appContext.finAppInfo.appId
        val scopeManager = AppletScopeManager(context, appId)
        val list = scopeManager.getAppletScopeList(false)
        var containsLocationScope = false
        // The first pass only checks whether the plain location scope is in the list; return@run
        // leaves the loop at the first match.
        run {
            list.forEach { bean ->
                if ("scope.userLocation" == bean.scope) {
                    containsLocationScope = true
                    return@run
                }
            }
        }
        val result = JSONObject()
        list.forEach { bean ->
            if (bean.isLocationScope || bean.isLocationBackgroundScope) {
                val combineScopeStatus = AppletScopeBean.getCombineLocationScopeStatus(list)
                if (bean.isLocationScope) {
                    if (combineScopeStatus.isAtLeastAllowWhenUsing) {
                        // 合并后的定位权限至少为“使用期间允许”时，定位权限视为已授权
                        result.put(bean.scope, true)
                    } else {
                        result.put(bean.scope, bean.isAllow)
                    }
                } else {
                    if (!containsLocationScope && combineScopeStatus.isAtLeastAllowWhenUsing) {
                        // 列表中没有定位权限时，由后台定位权限补上定位权限的授权结果
                        result.put("scope.userLocation", true)
                    }
                    result.put(bean.scope, bean.isAllow)
                }
            } else {
                result.put(bean.scope, bean.isAllow)
            }
        }
        // The response adds the map under authSetting to the fields apiOk builds for this event.
        val resultData = apiOk(event).also {
            it.put("authSetting", result)
        }
        callback.onSuccess(resultData)
    }

    /**
     * A scope that isScopeValid rejects is answered with invalidScope and nothing is requested.
     * Otherwise the manager's yes or no becomes success or authDeny.
     */
    private fun requestAuthorize(event: String, param: JSONObject, callback: ICallback) {
        val scope = param.optString("scope")

        val appId = appContext.finAppInfo.appId
        val scopeManager = AppletScopeManager(context, appId)

        val validScope = scopeManager.isScopeValid(scope)
        if (validScope == null) {
            invalidScope(callback, event)
            return
        }
        val request = ScopeRequest()
        request.addScope(validScope)
        scopeManager.requestScope(request) { allow ->
            if (allow) {
                callback.onSuccess(apiOk(event))
            } else {
                authDeny(callback, event)
            }
        }
    }

}
