/*
 * Hosts an applet screen and keeps it linked to an AIDL server bound in the same package. onCreate
 * binds and requests transition animations. Any server call made while disconnected is queued and
 * starts a bind. onServiceConnected then stores the proxy, links a death recipient that rebinds,
 * syncs the app, registers AppAidlCallback and replays the filtered queue. onDestroy unregisters
 * the callback and unbinds. The animation ids fetched from the server drive moveTaskToFront and
 * moveTaskToBack. Process checks, WebView access, closing and syncing sit in empty open methods
 * for subclasses to fill.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AidlServerApi
import com.syvonix.lib.applet.ipc.AppCreateParams
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.utils.KeyboardUtils

open class FinAppBaseActivity : BaseActivity(), FinAppContextProvider {

    /**
     * True from onServiceConnected until onServiceDisconnected; invokeAidlServerApi calls the
     * server directly only while this is true and queues the call otherwise.
     */
    private var isServiceConnected = false
    /**
     * Set once any bind succeeds, so onDestroy unbinds only when a binding exists.
     */
    private var isServiceBound = false
    /**
     * Assigned first in onServiceConnected, so code that may run before a connection must check
     * isInitialized.
     */
    private lateinit var appAidlServer: IFinAppAidlServer
    /**
     * Holds calls made while disconnected, in call order, until onServiceConnected replays and
     * clears them.
     */
    private var toBeInvokedAidlServerApis = arrayListOf<AidlServerApi>()
    /**
     * All four transition ids start at 0 and keep that value until getActivityTransitionAnim
     * succeeds; the ?: 0 fallbacks below use the same default.
     */
    private val activityTransitionAnim = mutableMapOf(
        MAP_KEY_TO_FRONT_ENTER_ANIM to 0,
        MAP_KEY_TO_FRONT_EXIT_ANIM to 0,
        MAP_KEY_TO_BACK_ENTER_ANIM to 0,
        MAP_KEY_TO_BACK_EXIT_ANIM to 0
    )
    /**
     * A single instance, so the object registered on connect is the same one unregistered in
     * onDestroy.
     */
    private val callback = AppAidlCallback(this)
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, b: IBinder?) {
            appAidlServer = IFinAppAidlServer.Stub.asInterface(b)
            b?.let {
                try {
                    // If the server process dies, the recipient detaches itself, runs the
                    // checkBindAppletWithMainProcess hook and binds again. onServiceDisconnected
                    // clears isServiceConnected in the meantime, so calls made before the
                    // reconnect are queued.
                    b.linkToDeath(object : IBinder.DeathRecipient {
                        override fun binderDied() {
                            b.unlinkToDeath(this, 0)
                            FinAppTrace.d(TAG, "binderDied, Binder remote service once again")
                            checkBindAppletWithMainProcess()
                            bindService()
                        }
                    }, 0)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }

            // Set before the replay below so that replayed calls run at once instead of being
            // queued again.
            isServiceConnected = true

            // The sync hook runs on every connection, including a reconnect after the server died.
            syncApp()

            try {
                appAidlServer.registerCallback(callback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

            Log.d(TAG, "onServiceConnected toBeInvokedAidlServerApi : $toBeInvokedAidlServerApis")
            // 注册、注销监听的调用不补发
            val invokeApi = toBeInvokedAidlServerApis.filter {
                val name = it.apiName
                when (name) {
                    "registerListener" -> false
                    "unregisterListener" -> false
                    else -> true
                }
            }

            invokeApi.forEach {

                invokeAidlServerApi(it.apiName, it.api)

            }
            // Cleared only after the replay; replayed calls cannot re-enter the queue because the
            // service now counts as connected.
            toBeInvokedAidlServerApis.clear()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            isServiceConnected = false
            Log.d(TAG, "onServiceDisconnected")
        }
    }

    fun webSubscribeCallbackHandler(name: String?, data: String?, id: Int, callback: ValueCallback<String>?) {
        // Wraps the platform callback in the adapter the Compat hook expects; the base hook is
        // empty, so only a subclass produces a result.
        webSubscribeCallbackHandlerCompat(name, data, id, WebSubscribeValueCallback(callback))
    }

    fun serviceSubscribeCallbackHandler(name: String?, data: String?, id: Int, callback: ValueCallback<String>?) {
        serviceSubscribeCallbackHandlerCompat(name, data, id, ServiceSubscribeValueCallback(callback))
    }

    fun getCurrentWebViewURL(callback: ValueCallback<String>?) {
        getCurrentWebViewURLCompat(WebViewUrlCallback(callback))
    }

    /**
     * For example, onCreate asks for getActivityTransitionAnim before any connection exists, so
     * the call is queued and a bind starts; when the service connects, the same block runs against
     * the proxy. Exceptions from a direct call are logged, not rethrown.
     */
    fun invokeAidlServerApi(apiName: String, api: IFinAppAidlServer.() -> Any?) {
        Log.d(TAG, "invokeAidlServerApi $apiName isServiceConnected : $isServiceConnected")
        if (isServiceConnected) {

            fun closeIfOpenRoom() {
                // An openRoom call closes the applet after it runs, even if it threw, and replayed
                // openRoom calls pass through here as well.
                if (listOf("openRoom").contains(apiName)) {
                    closeApplet()
                }
            }

            Log.d(TAG, "invokeAidlServerApi $apiName invoked")
            try {
                appAidlServer.api()
            } catch (t: Exception) {
                Log.e(TAG, "invokeAidlServerApi:$apiName", t)
            }
            closeIfOpenRoom()
        } else {
            toBeInvokedAidlServerApis.add(AidlServerApi(apiName, api))
            bindService()
        }
    }

    private fun bindService() {
        Log.d(TAG, "bindService")
        // An implicit intent limited to this app's own package, with the action built from the
        // package name plus .action.APP_AIDL_SERVER.
        val intent = Intent()
            .setPackage(packageName)
            .setAction("$packageName.action.APP_AIDL_SERVER")
        // The OR keeps the flag true once any bind has succeeded, even if a later bindService
        // returns false.
        isServiceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE) || isServiceBound
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindService()
        // On a new instance isServiceConnected is false, so this request is always queued and runs
        // once the service connects.
        invokeAidlServerApi("getActivityTransitionAnim") {
            val map = getActivityTransitionAnim()
            // Each cast expects an Int under its key. If one fails, invokeAidlServerApi logs the
            // exception; keys already copied keep their new values and the rest stay as they were.
            activityTransitionAnim[MAP_KEY_TO_FRONT_ENTER_ANIM] = map[MAP_KEY_TO_FRONT_ENTER_ANIM] as Int
            activityTransitionAnim[MAP_KEY_TO_FRONT_EXIT_ANIM] = map[MAP_KEY_TO_FRONT_EXIT_ANIM] as Int
            activityTransitionAnim[MAP_KEY_TO_BACK_ENTER_ANIM] = map[MAP_KEY_TO_BACK_ENTER_ANIM] as Int
            activityTransitionAnim[MAP_KEY_TO_BACK_EXIT_ANIM] = map[MAP_KEY_TO_BACK_EXIT_ANIM] as Int
            // The block must return Any?, and its result is not used.
            null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skips unregistering if no connection ever happened or the server's binder is already
        // dead.
        if (::appAidlServer.isInitialized && appAidlServer.asBinder().isBinderAlive) {
            try {
                appAidlServer.unregisterCallback(callback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        // Unbinding only with a recorded binding avoids the exception unbindService throws for a
        // connection that is not registered.
        if (isServiceBound) {
            unbindService(serviceConnection)
            isServiceBound = false
        }
    }

    open fun getAppId(): String {
        return ""
    }

    /** 获取当前web-view的url
     *
     * @param callback 用于回调结果
     */
    open fun getCurrentWebViewURLCompat(callback: OnValueCallback<String>?) {

    }

    /** Evaluates the script in the page's web view and hands back its result. */
    open fun evaluateWebView(name: String, script: String?, callback: FinCallback<String>) {

    }

    /** 将当前任务移到前台
     *
     */
    fun moveTaskToFront() {
        FinAppTrace.d(TAG, "onMoveTaskToFront")
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Brings this task forward together with the home task, using the to-front animation ids
        // from the server, or 0 when none arrived.
        activityManager?.moveTaskToFront(
            taskId, ActivityManager.MOVE_TASK_WITH_HOME,
            ActivityOptions.makeCustomAnimation(
                this,
                activityTransitionAnim[MAP_KEY_TO_FRONT_ENTER_ANIM] ?: 0,
                activityTransitionAnim[MAP_KEY_TO_FRONT_EXIT_ANIM] ?: 0
            ).toBundle()
        )
    }

    open fun onNavigateBackApp(appId: String, result: String?) {
        // The base behavior ignores appId and result and only brings the task to the front.
        moveTaskToFront()
    }

    override fun setRequestedOrientation(requestedOrientation: Int) {
        // On API 26 exactly, the platform throws when a translucent or floating activity requests
        // a fixed orientation, so the request is skipped there.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            FinAppTrace.d(TAG, "avoid calling setRequestedOrientation when Oreo.")
        } else {
            try {
                super.setRequestedOrientation(requestedOrientation)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Forces the activity's recorded screenOrientation to unspecified through the hidden
     * mActivityInfo field, returning false if reflection fails.
     */
    private fun fixOrientation(): Boolean {
        try {
            val activityInfoField = Activity::class.java.getDeclaredField("mActivityInfo")
            activityInfoField.isAccessible = true
            val activityInfo = activityInfoField.get(this) as ActivityInfo
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            activityInfoField.isAccessible = false
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    private fun isTranslucentOrFloating(): Boolean {
        // Reads the internal Window styleable and asks the hidden
        // ActivityInfo.isTranslucentOrFloating. Any reflection failure leaves the result false, so
        // setRequestedOrientation then goes ahead.
        var isTranslucentOrFloating = false
        try {
            val styleableClass = Class.forName("com.android.internal.R\$styleable")
            val windowStyleable = styleableClass.getField("Window").get(null) as IntArray
            val logClass = ActivityInfo::class.java
            val obtainStyledAttributes = this.obtainStyledAttributes(windowStyleable)
            val m = logClass.getMethod("isTranslucentOrFloating", TypedArray::class.java)
            m.isAccessible = true
            isTranslucentOrFloating = m.invoke(null, obtainStyledAttributes) as Boolean
            m.isAccessible = false
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return isTranslucentOrFloating
    }

    open fun syncApp() {}

    open fun closeApplet() {}

    open fun capturePicture(): Bitmap? = null

    open fun capturePicture(z: Boolean): Bitmap? = null

    open fun killDuplicateApplet(finAppProcess: AppCreateParams) {

    }

    open fun checkBindAppletWithMainProcess() {

    }

    /**
     * The base version never runs action, so the gated calls in AppAidlCallback do nothing unless
     * a subclass overrides this.
     */
    open fun checkFinAppProcess(finAppProcess: AppCreateParams, action: () -> Unit) {

    }

    open fun ifLoadingStatusMoveTaskToFront(appId: String?): Boolean {
        return false
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent keeps the current one; otherwise later getIntent calls see the newest
        // launch.
        val newIntent = intent ?: return
        setIntent(newIntent)
    }

    override fun getAppContext(): FinAppContext = TODO()

    open fun webSubscribeCallbackHandlerCompat(name: String?, data: String?, id: Int, callback: OnValueCallback<String>?) {

    }

    open fun serviceSubscribeCallbackHandlerCompat(name: String?, data: String?, id: Int, callback: OnValueCallback<String>?) {

    }

    override fun moveTaskToBack(nonRoot: Boolean): Boolean {
        // Hides the soft keyboard first, then applies the to-back animation ids (0 when none
        // arrived) whatever super returns.
        KeyboardUtils.hideSoftInput(this)
        return super.moveTaskToBack(nonRoot)
            .also {
                overridePendingTransition(
                    activityTransitionAnim[MAP_KEY_TO_BACK_ENTER_ANIM] ?: 0,
                    activityTransitionAnim[MAP_KEY_TO_BACK_EXIT_ANIM] ?: 0
                )
            }
    }

    companion object {
        private const val TAG = "FinAppBaseActivity"

        /**
         * Intent extra keys, which the code that writes an extra and the code that reads it must
         * share exactly.
         */
        const val EXTRA_SESSION_ID = "sessionId"

        const val ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER = "ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER"

        const val ACTION_SERVICE_SUBSCRIBE_COOKIE_SET = "ACTION_SERVICE_SUBSCRIBE_COOKIE_SET"

        const val ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE = "ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE"

        const val EXTRA_FIN_APP_CONFIG = "finAppConfig"

        const val EXTRA_FIN_APP_INFO = "finAppInfo"

        const val EXTRA_FIN_APP_EXTENSION_API_WHITE_LIST = "finAppExtensionWhiteList"

        const val EXTRA_FIN_FROM_REQUESTED_ORIENTATION = "requestedOrientation"

        const val EXTRA_IS_SINGLE_PROCESS = "isSingleProcess"

        const val EXTRA_IS_SINGLE_TASK = "isSingleTask"

        const val EXTRA_ERROR = "error"

        /**
         * Keys shared by the map returned from the server's getActivityTransitionAnim and the
         * local activityTransitionAnim map.
         */
        const val MAP_KEY_TO_FRONT_ENTER_ANIM = "toFrontEnterAnim"

        const val MAP_KEY_TO_FRONT_EXIT_ANIM = "toFrontExitAnim"

        const val MAP_KEY_TO_BACK_ENTER_ANIM = "toBackEnterAnim"

        const val MAP_KEY_TO_BACK_EXIT_ANIM = "toBackExitAnim"
    }
}
