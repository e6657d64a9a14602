/*
 * Declares the contract for launching an applet in four families: startApp by app id with an
 * optional version number or version name, startApplet from a StartAppletDecryptRequest,
 * startAppletByQrcode from a QR code string, and startLocalApplet from an already resolved
 * FinAppInfo, AppRuntimeDomain and package list. Most signatures come in pairs, where the second
 * member adds subPages and filterWAStorageData. The interface holds no state, and every launch
 * step lies with the implementation.
 */
package com.syvonix.lib.applet.sdk.api.request

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest

internal interface IAppStarter {

    /**
     * Defaults declared here apply to calls made through IAppStarter, because Kotlin forbids an
     * override from redeclaring them. startParams has no default but follows version, so a caller
     * who skips version must name the later arguments, e.g. startApp(ctx, id, startParams = p,
     * useCache = true, isLoadLatestVersion = false).
     */
    fun startApp(
        context: Context,
        appId: String,
        version: Int? = null,
        startParams: FinAppInfo.StartParams,
        path: String? = null,
        useCache: Boolean,
        isLoadLatestVersion: Boolean,
        callback: FinCallback<*>? = null
    )

    /**
     * Both added parameters are required, so a call that omits either one resolves to the shorter
     * overload above.
     */
    fun startApp(
        context: Context,
        appId: String,
        version: Int? = null,
        startParams: FinAppInfo.StartParams,
        path: String? = null,
        useCache: Boolean,
        isLoadLatestVersion: Boolean,
        subPages: Array<String>,
        filterWAStorageData: Boolean,
        callback: FinCallback<*>? = null
    )

    /**
     * Takes the start settings as a string map instead of FinAppInfo.StartParams, and has no path,
     * cache or latest-version flags.
     */
    fun startApp(
        context: Context,
        appId: String,
        version: Int? = null,
        config: Map<String, String>,
        callback: FinCallback<*>? = null
    )

    /**
     * In this minimal form the callback is required and non-null, and there are no start data or
     * flags.
     */
    fun startApp(
        context: Context,
        appId: String,
        version: Int? = null,
        callback: FinCallback<*>
    )

    /**
     * versionName is a String in third position, so a positional String there selects this
     * overload over the one taking version: Int?.
     */
    fun startApp(
        context: Context,
        appId: String,
        versionName: String,
        version: Int? = null,
        startParams: FinAppInfo.StartParams,
        path: String? = null,
        useCache: Boolean,
        isLoadLatestVersion: Boolean,
        callback: FinCallback<*>? = null
    )

    fun startApp(
        context: Context,
        appId: String,
        versionName: String,
        version: Int? = null,
        startParams: FinAppInfo.StartParams,
        path: String? = null,
        useCache: Boolean,
        isLoadLatestVersion: Boolean,
        subPages: Array<String>,
        filterWAStorageData: Boolean,
        callback: FinCallback<*>? = null
    )

    /**
     * Here path and scheme are non-null and there is no numeric version, so this form suits a
     * caller who has a scheme but no version.
     */
    fun startApp(
        context: Context,
        appId: String,
        versionName: String,
        startParams: FinAppInfo.StartParams,
        path: String,
        scheme: String,
        useCache: Boolean,
        isLoadLatestVersion: Boolean,
        callback: FinCallback<*>
    )

    fun startApp(
        context: Context,
        appId: String,
        versionName: String,
        startParams: FinAppInfo.StartParams,
        path: String,
        scheme: String,
        useCache: Boolean,
        isLoadLatestVersion: Boolean,
        subPages: Array<String>,
        filterWAStorageData: Boolean,
        callback: FinCallback<*>
    )

    /**
     * These are the only startApp overloads that take key, and version has no default, so it must
     * always be passed, even as null.
     */
    fun startApp(
        context: Context,
        appId: String,
        versionName: String,
        version: Int?,
        key: String,
        startParams: FinAppInfo.StartParams,
        path: String,
        scheme: String,
        useCache: Boolean,
        isLoadLatestVersion: Boolean,
        callback: FinCallback<*>? = null
    )

    fun startApp(
        context: Context,
        appId: String,
        versionName: String,
        version: Int?,
        key: String,
        startParams: FinAppInfo.StartParams,
        path: String,
        scheme: String,
        useCache: Boolean,
        isLoadLatestVersion: Boolean,
        subPages: Array<String>,
        filterWAStorageData: Boolean,
        callback: FinCallback<*>? = null
    )

    /**
     * isEncrypt, scheme, path and the orientation flag all have defaults, but
     * isLoadLatestVersionOrNeedUpdate does not, so callers usually pass it by name.
     */
    fun startApplet(
        context: Context,
        request: StartAppletDecryptRequest,
        isEncrypt: Boolean = false,
        scheme: String? = null,
        path: String = "",
        isScreenOrientationChangeEnabled: Boolean = false,
        isLoadLatestVersionOrNeedUpdate: Boolean,
        callback: FinCallback<*>? = null
    )

    fun startApplet(
        context: Context,
        request: StartAppletDecryptRequest,
        isEncrypt: Boolean = false,
        scheme: String? = null,
        path: String = "",
        isScreenOrientationChangeEnabled: Boolean = false,
        isLoadLatestVersionOrNeedUpdate: Boolean,
        subPages: Array<String>,
        filterWAStorageData: Boolean,
        callback: FinCallback<*>? = null
    )

    /**
     * This callback is typed FinCallback<String>, while the other families accept FinCallback<*>.
     */
    fun startAppletByQrcode(
        context: Context,
        qrcode: String,
        isEncrypt: Boolean,
        isCancelNeedUpdate: Boolean,
        callback: FinCallback<String>
    )

    fun startAppletByQrcode(
        context: Context,
        qrcode: String,
        isEncrypt: Boolean,
        isCancelNeedUpdate: Boolean,
        subPages: Array<String>,
        filterWAStorageData: Boolean,
        callback: FinCallback<String>
    )

    /**
     * isEncrypt is a nullable Boolean here, subPages is a List rather than an Array, and no
     * parameter has a default.
     */
    fun startLocalApplet(
        context: Context,
        appInfo: FinAppInfo,
        info: AppRuntimeDomain,
        apps: List<Package>,
        scheme: String,
        useCache: Boolean,
        certificateVersion: String,
        path: String,
        isEncrypt: Boolean?,
        subPages: List<String>,
        filterWAStorageData: Boolean,
        isScreenOrientationChangeEnabled: Boolean,
        callback: FinCallback<*>
    )

    fun startLocalApplet(
        context: Context,
        appInfo: FinAppInfo,
        info: AppRuntimeDomain,
        apps: List<Package>,
        scheme: String,
        useCache: Boolean,
        subPages: List<String>,
        filterWAStorageData: Boolean,
        isScreenOrientationChangeEnabled: Boolean,
        callback: FinCallback<*>
    )

}
