/*
 * Fetches applet metadata from the applet store server and turns it into a FinApplet, either
 * asynchronously through callbacks or synchronously as a ValueHolder. Each public entry point
 * picks a request from the applet type and finStoreConfig.encryptServerData, builds and signs the
 * request body, and passes the Retrofit call to one of four handlers. Those handlers are an
 * enqueue and an execute variant, each in an encrypted and a plain form. The encrypted forms tag
 * the request with a random UUID and reject decrypted payloads whose uuid differs. Every handler
 * falls back to the caller's local applet when the reply has no app data and stamps the reply's
 * hashcode onto the result. On HTTP errors and transport exceptions they report an ApiError and
 * pass the details to recordReleaseEvent, which forwards only release-type events.
 */
package com.syvonix.lib.applet.download

import android.annotation.SuppressLint
import android.app.Application
import app.util.TextHelper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.display.SizeUtils
import com.syvonix.lib.applet.ext.async.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.main.load.ValueHolder
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.net.api.AppletStoreApiProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.filestore.StoreManager
import com.syvonix.lib.applet.utils.MainHandler
import java.net.SocketTimeoutException
import java.util.UUID

/**
 * Holds the application, the app config and the store config for the loader's lifetime.
 * finStoreConfig supplies the server address, the signing secret, the crypt type and the
 * encryption switch that every request here reads, and it is also serialized to JSON into each
 * call.
 */
class StoreAppletLoader(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    companion object Constants

    /**
     * Resolved once, on the first request that needs it, and then reused for every store call
     * built by this instance.
     */
    private val deviceId: String by lazy { DeviceManager(application).getDeviceId() }

    /**
     * Used only while converting a FinStoreApp, to supply the applet store that toFinApplet
     * receives.
     */
    private fun createAppletRepo(): StoreManager {
        return StoreManager.getInstance(application)
    }

    /**
     * Looks up an applet by code asynchronously. It always takes the gray-release route, passes
     * null as the current version, and sends the given applet's hashcode and mopQrCodeSign with
     * the request. Results arrive through onSuccess or onError from the enqueue handlers.
     */
    fun fetchAppletByCode(
        codeId: String,
        appType: String,
        mopQrCodeSign: String,
        applet: FinApplet?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Generated per call. In the encrypted branch it is written into the request body and
        // later compared with the uuid of the decrypted reply, so a reply carrying another id is
        // reported as a decrypt failure.
        val requestId = UUID.randomUUID().toString()
        if (finStoreConfig.encryptServerData) {
            enqueueEncryptedRequest(
                codeId,
                appType,
                null,
                applet,
                "runtime/gray-release/app",
                AppletStoreApiProvider.getSecondaryStoreApi()
                    .getBuildAppletInfo(
                        finAppletStoreConfigJson = gSon.toJson(finStoreConfig),
                        deviceId = deviceId,
                        hashcode = applet?.hashcode,
                        qrcodeSign = mopQrCodeSign,
                        body = AppletInfoReq(
                            finStoreConfig.apiServer,
                            codeId,
                            listOf(),
                            listOf(AppletInfoReqExt("userId", finAppConfig.userId)),
                            appType
                        ).apply {
                            // The same requestId is also passed to enqueueEncryptedRequest below,
                            // which compares it against the decrypted reply.
                            uuid = requestId
                            generateSign(
                                finStoreConfig.sdkSecret,
                                finStoreConfig.cryptType
                            )
                        }
                    ),
                requestId,
                onSuccess,
                onError
            )
        } else {
            // Plain variant: the same request fields go through getStoreApi, with no uuid set and
            // nothing to match in the reply.
            enqueuePlainRequest(
                codeId,
                appType,
                null,
                applet,
                "runtime/gray-release/app",
                AppletStoreApiProvider.getStoreApi().getBuildAppletInfoDirect(
                    finAppletStoreConfigJson = gSon.toJson(finStoreConfig),
                    deviceId = deviceId,
                    hashcode = applet?.hashcode,
                    qrcodeSign = mopQrCodeSign,
                    body = AppletInfoReq(
                        finStoreConfig.apiServer,
                        codeId,
                        listOf(),
                        listOf(AppletInfoReqExt("userId", finAppConfig.userId)),
                        appType
                    ).apply {
                        // Signed without a uuid, since the plain handler takes the applet straight
                        // from the body.
                        generateSign(
                            finStoreConfig.sdkSecret,
                            finStoreConfig.cryptType
                        )
                    }
                ),
                onSuccess,
                onError
            )
        }
    }

    /**
     * Synchronous counterpart of requestAppletVersion with the same route selection. The handlers
     * block on call.execute(), so this has to run off Android's main thread. It returns whatever
     * the success or error lambda captured.
     */
    fun loadAppletVersion(
        appId: String,
        appType: String,
        currentVersion: Int?,
        localApplet: FinApplet?,
        grayAppletVersionConfigs: List<GrayAppletVersionConfig>?
    ): ValueHolder<FinApplet, ApiError> {
        val requestId = UUID.randomUUID().toString()

        // Written by the lambdas handed to the handlers. Because the handlers run synchronously,
        // both values are settled by the time the ValueHolder is built.
        var value: FinApplet? = null
        var error: ApiError? = null

        // A review applet is fetched by its exact version when SizeUtils.isEqualTo(currentVersion,
        // 0) is false; everything else goes to the gray-release route. For example, "review" with
        // version 3 takes this branch, while "release" with any version takes the gray route.
        if (appType == "review" && !SizeUtils.isEqualTo(currentVersion, 0)) {
            if (finStoreConfig.encryptServerData) {
                // Used only for the event record: appId "abc" with version 3 gives
                // runtime/app/abc/3, which the handler prefixes with apiServer.
                val errorPath = "runtime/app/$appId/$currentVersion"

                // The call is built here, but nothing is sent until handleEncryptedResponse calls
                // execute on it.
                val response = AppletStoreApiProvider.getSecondaryStoreApi()
                    .getAppletVersionInfo(
                        finAppletStoreConfigJson = gSon.toJson(finStoreConfig),
                        deviceId = deviceId,
                        body = AppletInfoVersionReq(
                            appId,
                            currentVersion!!,
                            finAppConfig.userId
                        ).apply {
                            uuid = requestId
                            generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                    )

                // requestId is passed so the handler can reject a decrypted reply that carries a
                // different uuid.
                handleEncryptedResponse(
                    appId,
                    appType,
                    currentVersion,
                    localApplet,
                    errorPath,
                    response,
                    requestId,
                    success = { value = it },
                    error = { error = it })

            } else {
                val errorPath = "runtime/app/$appId/$currentVersion"

                // Unencrypted exact-version lookup: appId and version go as call parameters rather
                // than in a signed body.
                val response = AppletStoreApiProvider.getStoreApi()
                    .getAppletInfo(
                        finAppletStoreConfigJson = gSon.toJson(finStoreConfig),
                        deviceId = deviceId,
                        appId = appId,
                        version = currentVersion!!
                    )

                // No requestId is passed here, because the plain handler takes the applet straight
                // from the body.
                handlePlainResponse(
                    appId,
                    appType,
                    currentVersion,
                    localApplet,
                    errorPath,
                    response,
                    success = { value = it },
                    error = { error = it })
            }
        } else {
            // Gray-release route, sent with the local applet's hashcode and the gray configs; a
            // null config list is sent as an empty list.
            if (finStoreConfig.encryptServerData) {
                val response = AppletStoreApiProvider.getSecondaryStoreApi()
                    .getGrayAppletVersion(
                        finAppletStoreConfigJson = gSon.toJson(finStoreConfig),
                        deviceId = deviceId,
                        hashcode = localApplet?.hashcode,
                        body = GrayAppletVersionReq(
                            appId,
                            grayAppletVersionConfigs ?: listOf(),
                            Exp()
                        ).apply {
                            uuid = requestId
                            // This encrypted gray request is signed with generateSignV2, while the
                            // plain gray request below uses generateSign.
                            generateSignV2(
                                finStoreConfig.sdkSecret,
                                finStoreConfig.cryptType
                            )
                        }
                    )

                // The same path is used by both gray branches and by fetchAppletByCode, so events
                // from these requests share one recorded route.
                val errorPath = "runtime/gray-release/app"

                handleEncryptedResponse(
                    appId,
                    appType,
                    currentVersion,
                    localApplet,
                    errorPath,
                    response,
                    requestId,
                    success = { value = it },
                    error = { error = it })

            } else {
                val response = AppletStoreApiProvider.getStoreApi()
                    .getGrayAppletVersionInfo(
                        finAppletStoreConfigJson = gSon.toJson(finStoreConfig),
                        deviceId = deviceId,
                        hashcode = localApplet?.hashcode,
                        body = GrayAppletVersionReq(
                            appId,
                            grayAppletVersionConfigs ?: listOf(),
                            Exp()
                        ).apply {
                            generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                    )

                val errorPath = "runtime/gray-release/app"

                handlePlainResponse(
                    appId,
                    appType,
                    currentVersion,
                    localApplet,
                    errorPath,
                    response,
                    success = { value = it },
                    error = { error = it })
            }
        }

        // Returns whatever the handler's lambdas captured into value and error.
        return ValueHolder(value = value, error = error)
    }

    /**
     * Runs the encrypted call on the current thread and converts the reply. A successful reply is
     * decrypted with sdkSecret. The applet comes from the payload when its uuid matches requestId,
     * or from localApplet when the reply has no data. Any exception, including the
     * NullPointerException thrown for a missing body, lands in the catch, which reports the
     * network-exception error and posts an event record.
     */
    private fun handleEncryptedResponse(
        appId: String,
        appType: String,
        currentVersion: Int?,
        localApplet: FinApplet?,
        errorPath: String,
        call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
        requestId: String,
        success: (FinApplet) -> Unit,
        error: (ApiError) -> Unit
    ) {
        // Starts as apiServer plus the route path and is replaced by the URL actually requested
        // only when the server answers with an HTTP error.
        var errorApi = finStoreConfig.apiServer + errorPath
        var errorDesc = ""

        try {
            // Blocks until the server answers or the call fails; a failure throws and is handled
            // by the catch block.
            val execute = call.execute()
            if (execute.isSuccessful()) {
                // A missing body is turned into an exception so the catch reports it like a
                // transport failure.
                val data = execute.body() ?: throw NullPointerException()
                // Defaults to the caller's applet, so a reply without data still succeeds with the
                // local copy.
                var appItem: FinApplet? = localApplet
                data.data?.let {
                    val storeApp = it.decryptInfo(finStoreConfig.sdkSecret, FinStoreApp::class.java)
                    // Only accept payloads that answer this request
                    if (storeApp.uuid == requestId) {
                        // A decrypted payload whose data field is null throws here, and the catch
                        // reports it as a network exception.
                        appItem = (storeApp.data ?: throw NullPointerException())
                            .toFinApplet(
                                createAppletRepo().getAppletStore(),
                                appType,
                                finStoreConfig.apiServer,
                                data.hashcode
                            )
                    } else {
                        val errorMessage =
                            application.getString(R.string.fin_applet_data_decrypt_failure)
                        // Tagged with the code DECRYPT_DATA_ERROR and the reply's HTTP status.
                        error.invoke(ApiError("DECRYPT_DATA_ERROR", errorMessage).apply {
                            httpStatusCode = execute.code()
                        })
                        appItem = null
                        // let is inline, so this return leaves handleEncryptedResponse itself:
                        // success is never called and no event is recorded for a uuid mismatch.
                        return
                    }
                }
                // When the applet came from localApplet, this mutates the caller's own object and
                // gives it the hashcode from this reply.
                appItem?.hashcode = data.hashcode
                // The applet is null here only when both the payload and localApplet are absent.
                // Retrofit gives no error body for a successful response, so Gson returns null and
                // the fallback network-exception error is sent with the HTTP code.
                appItem?.let {
                    success.invoke(it)
                } ?: error.invoke(
                    (gSon.fromJson(
                        execute.errorBody()?.string(),
                        ApiError::class.java
                    ) ?: ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                        .apply { httpStatusCode = execute.code() })
            } else {
                // The error body stream can be read only once, so it is read into a string here
                // and that string feeds both the ApiError and the event description.
                val errorBody = execute.errorBody()?.string()
                error.invoke(
                    gSon.fromJson(
                        errorBody,
                        ApiError::class.java
                    ).apply { httpStatusCode = execute.code() })
                // Replaces the route path with the URL actually requested, or with an empty string
                // if the raw response chain yields null.
                errorApi = execute.raw()?.request()?.url()?.toString() ?: ""
                errorDesc = errorBody ?: ""

                // The event is recorded through MainHandler rather than directly on the calling
                // thread.
                MainHandler.get().post {
                    recordReleaseEvent(
                        appId,
                        "",
                        TextHelper.pickInt(-1, currentVersion),
                        appType,
                        false,
                        "",
                        "",
                        finStoreConfig.apiServer,
                        errorApi,
                        errorDesc,
                        System.currentTimeMillis()
                    )
                }
            }
        } catch (t: Throwable) {
            // Timeouts and other throwables give the caller the same network-exception error and
            // differ only in errorDesc. A timeout with a null or blank message records "Socket
            // timeout". Any other throwable without a message records an empty string.
            if (t is SocketTimeoutException) {
                val errorMessage = t.localizedMessage
                errorDesc = if (errorMessage.isNullOrBlank()) {
                    "Socket timeout"
                } else {
                    errorMessage
                }
                error.invoke(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            } else {
                errorDesc = t.localizedMessage ?: ""
                error.invoke(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            }

            // errorApi here still holds apiServer plus the route path, unless the HTTP-error
            // branch had already replaced it before the exception.
            MainHandler.get().post {
                recordReleaseEvent(
                    appId,
                    "",
                    TextHelper.pickInt(-1, currentVersion),
                    appType,
                    false,
                    "",
                    "",
                    finStoreConfig.apiServer,
                    errorApi,
                    errorDesc,
                    System.currentTimeMillis()
                )
            }
        }
    }

    /**
     * Plain twin of handleEncryptedResponse. It does no decryption and no uuid check, and takes
     * the FinStoreApp straight from the body. Otherwise it applies the same fallback to
     * localApplet, hashcode stamping, error mapping and event recording.
     */
    private fun handlePlainResponse(
        appId: String,
        appType: String,
        currentVersion: Int?,
        localApplet: FinApplet?,
        errorPath: String,
        call: Call<ApiResponse<FinStoreApp>>,
        success: (FinApplet) -> Unit,
        error: (ApiError) -> Unit
    ) {
        var errorApi = finStoreConfig.apiServer + errorPath
        var errorDesc = ""

        try {
            val execute = call.execute()
            if (execute.isSuccessful()) {
                // A missing body becomes an exception, which the catch reports as a network
                // exception and records.
                val data = execute.body() ?: throw NullPointerException()
                // Converts the payload when it is present. Otherwise it falls back to localApplet,
                // whose hashcode is then overwritten in place.
                val appItem: FinApplet? = data.data?.toFinApplet(
                    createAppletRepo().getAppletStore(),
                    appType,
                    finStoreConfig.apiServer,
                    data.hashcode
                ) ?: localApplet
                appItem?.hashcode = data.hashcode
                // The applet is null here only when the reply had no data and no local applet was
                // given. The successful reply has no error body, so the fallback error is used.
                appItem?.let {
                    success.invoke(it)
                } ?: error.invoke(
                    (gSon.fromJson(
                        execute.errorBody()?.string(), ApiError::class.java
                    ) ?: ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                        .apply { httpStatusCode = execute.code() })
            } else {
                // Read once into a string, since the error body stream cannot be read twice.
                val errorBody = execute.errorBody()?.string()
                error.invoke(
                    gSon.fromJson(
                        errorBody, ApiError::class.java
                    ).apply { httpStatusCode = execute.code() })
                // The event records the URL actually requested instead of the route path.
                errorApi = execute.raw()?.request()?.url()?.toString() ?: ""
                errorDesc = errorBody ?: ""

                MainHandler.get().post {
                    recordReleaseEvent(
                        appId,
                        "",
                        TextHelper.pickInt(-1, currentVersion),
                        appType,
                        false,
                        "",
                        "",
                        finStoreConfig.apiServer,
                        errorApi,
                        errorDesc,
                        System.currentTimeMillis()
                    )
                }
            }
        } catch (t: Throwable) {
            if (t is SocketTimeoutException) {
                val errorMessage = t.localizedMessage
                errorDesc = if (errorMessage.isNullOrBlank()) {
                    "Socket timeout"
                } else {
                    errorMessage
                }
                error.invoke(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            } else {
                errorDesc = t.localizedMessage ?: ""
                error.invoke(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            }

            MainHandler.get().post {
                recordReleaseEvent(
                    appId,
                    "",
                    TextHelper.pickInt(-1, currentVersion),
                    appType,
                    false,
                    "",
                    "",
                    finStoreConfig.apiServer,
                    errorApi,
                    errorDesc,
                    System.currentTimeMillis()
                )
            }
        }
    }

    /**
     * Asynchronous version lookup with the same routing as loadAppletVersion. A review applet
     * whose version SizeUtils.isEqualTo does not equate to 0 is fetched by exact version, and
     * anything else by the gray-release route; each has an encrypted and a plain variant. Results
     * arrive through onSuccess and onError from the enqueue handlers.
     */
    fun requestAppletVersion(
        appId: String,
        appType: String,
        currentVersion: Int?,
        localApplet: FinApplet?,
        grayAppletVersionConfigs: List<GrayAppletVersionConfig>?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Only the encrypted branches use it, both in the request body and for matching the
        // decrypted reply.
        val requestId = UUID.randomUUID().toString()

        if (appType == "review" && !SizeUtils.isEqualTo(currentVersion, 0)) {
            if (finStoreConfig.encryptServerData) {
                // The error path embeds the version: appId "abc" and version 3 give
                // runtime/app/abc/3.
                enqueueEncryptedRequest(
                    appId,
                    appType,
                    currentVersion,
                    localApplet,
                    "runtime/app/$appId/$currentVersion",
                    AppletStoreApiProvider.getSecondaryStoreApi()
                        .getAppletVersionInfo(
                            finAppletStoreConfigJson = gSon.toJson(finStoreConfig),
                            deviceId = deviceId,
                            body = AppletInfoVersionReq(
                                appId,
                                currentVersion!!,
                                finAppConfig.userId
                            ).apply {
                                uuid = requestId
                                generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                            }
                        ),
                    requestId,
                    onSuccess,
                    onError
                )
            } else {
                // The plain exact-version lookup passes appId and version as call parameters, and
                // no requestId is involved.
                enqueuePlainRequest(
                    appId,
                    appType,
                    currentVersion,
                    localApplet,
                    "runtime/app/$appId/$currentVersion",
                    AppletStoreApiProvider.getStoreApi()
                        .getAppletInfo(
                            finAppletStoreConfigJson = gSon.toJson(finStoreConfig),
                            deviceId = deviceId,
                            appId = appId,
                            version = currentVersion!!
                        ),
                    onSuccess,
                    onError
                )
            }
        } else {

            // Gray route, used for every non-review type and for review with a version equated to
            // 0; a null grayAppletVersionConfigs is sent as an empty list.
            if (finStoreConfig.encryptServerData) {
                enqueueEncryptedRequest(
                    appId,
                    appType,
                    currentVersion,
                    localApplet,
                    "runtime/gray-release/app",
                    AppletStoreApiProvider.getSecondaryStoreApi()
                        .getGrayAppletVersion(
                            finAppletStoreConfigJson = gSon.toJson(finStoreConfig),
                            deviceId = deviceId,
                            hashcode = localApplet?.hashcode,
                            body = GrayAppletVersionReq(
                                appId,
                                grayAppletVersionConfigs ?: listOf(),
                                Exp()
                            ).apply {
                                uuid = requestId
                                generateSignV2(
                                    finStoreConfig.sdkSecret,
                                    finStoreConfig.cryptType
                                )
                            }
                        ),
                    requestId,
                    onSuccess,
                    onError
                )
            } else {
                enqueuePlainRequest(
                    appId,
                    appType,
                    currentVersion,
                    localApplet,
                    "runtime/gray-release/app",
                    AppletStoreApiProvider.getStoreApi()
                        .getGrayAppletVersionInfo(
                            finAppletStoreConfigJson = gSon.toJson(finStoreConfig),
                            deviceId = deviceId,
                            hashcode = localApplet?.hashcode,
                            body = GrayAppletVersionReq(
                                appId,
                                grayAppletVersionConfigs ?: listOf(),
                                Exp()
                            ).apply {
                                generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                            }
                        ),
                    onSuccess,
                    onError
                )
            }
        }
    }

    /**
     * Sends the encrypted call asynchronously. Transport failures go to onFailure, and replies go
     * to onResponse, which handles decryption, uuid matching and conversion inside doAsync. Unlike
     * the synchronous handler, a uuid mismatch here reports an ApiError with an empty code and
     * status 500. Event recording is called directly instead of through MainHandler.
     */
    @SuppressLint("CheckResult")
    private fun enqueueEncryptedRequest(
        appId: String,
        appType: String,
        currentVersion: Int?,
        localApplet: FinApplet?,
        errorPath: String,
        call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
        requestId: String,
        success: (FinApplet) -> Unit,
        error: (ApiError) -> Unit
    ) {
        // Captured by the callback object. Each call gets its own pair, which is updated only when
        // the server returns an HTTP error.
        var errorApi = finStoreConfig.apiServer + errorPath
        var errorDesc = ""

        call.enqueue(object :
            Callback<ApiResponse<EncryptInfo<FinStoreApp>>> {
            override fun onFailure(
                call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
                throwable: Throwable
            ) {
                // A SocketTimeoutException with a null message records "Socket timeout"; another
                // throwable with no message records an empty description. The caller gets the same
                // error either way.
                if (throwable is SocketTimeoutException) {
                    val errorMessage = throwable.localizedMessage
                    errorDesc = if (errorMessage.isNullOrBlank()) {
                        "Socket timeout"
                    } else {
                        errorMessage
                    }
                    error.invoke(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                } else {
                    errorDesc = throwable.localizedMessage ?: ""
                    error.invoke(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                }

                // errorApi is still apiServer plus the route path, since a failed call never
                // reaches the URL replacement in onResponse.
                recordReleaseEvent(
                    appId,
                    "",
                    TextHelper.pickInt(-1, currentVersion),
                    appType,
                    false,
                    "",
                    "",
                    finStoreConfig.apiServer,
                    errorApi,
                    errorDesc,
                    System.currentTimeMillis()
                )
            }

            @SuppressLint("StaticFieldLeak")
            override fun onResponse(
                call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
                response: Response<ApiResponse<EncryptInfo<FinStoreApp>>>
            ) {
                // Everything from reading the body to invoking the callbacks runs inside doAsync's
                // block, not directly in the Retrofit callback.
                doAsync {
                    // Starts as the local applet, so a reply without data falls back to it.
                    var appItem: FinApplet? = localApplet
                    if (response.isSuccessful()) {
                        val data = response.body() ?: throw NullPointerException()

                        data.data?.let {
                            val storeApp = it.decryptInfo(
                                finStoreConfig.sdkSecret,
                                FinStoreApp::class.java
                            )
                            // Only accept payloads that answer this request
                            if (storeApp.uuid == requestId) {
                                // Conversion needs the applet store from StoreManager and the
                                // reply's hashcode.
                                appItem = (storeApp.data ?: throw NullPointerException())
                                    .toFinApplet(
                                        createAppletRepo().getAppletStore(),
                                        appType,
                                        finStoreConfig.apiServer,
                                        data.hashcode
                                    )
                            } else {
                                val errorMessage =
                                    application.getString(R.string.fin_applet_data_decrypt_failure)
                                error.invoke(
                                    ApiError("", errorMessage).apply {
                                        httpStatusCode = 500
                                    }
                                )
                                // Clearing appItem keeps success from firing after the mismatch
                                // error. Because the payload was present, the data.data check
                                // below then keeps a second error from being sent.
                                appItem = null
                            }
                        }

                        // Overwrites the hashcode even on the fallback applet, which is the
                        // caller's own object.
                        appItem?.hashcode = data.hashcode
                        val result = appItem
                        // An error is sent here only when the reply had no data and no localApplet
                        // was given. A null result with data present means the mismatch error
                        // above has already gone out.
                        if (result != null) {
                            success.invoke(result)
                        } else if (data.data == null) {
                            error.invoke(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)).apply { httpStatusCode = response.code() })
                        }
                    } else {
                        // The body string is read once and reused for the ApiError and the event
                        // description.
                        val errorBody = response.errorBody()?.string()
                        val apiError = gSon.fromJson(
                            errorBody,
                            ApiError::class.java
                        ).apply { httpStatusCode = response.code() }
                        getResponseError(errorBody)
                        error.invoke(apiError)
                        // The recorded URL is the one actually requested, or an empty string when
                        // the raw response chain is null.
                        errorApi = response.raw()?.request()?.url()?.toString() ?: ""
                        errorDesc = errorBody ?: ""
                        recordReleaseEvent(
                            appId,
                            "",
                            TextHelper.pickInt(-1, currentVersion),
                            appType,
                            false,
                            "",
                            "",
                            finStoreConfig.apiServer,
                            errorApi,
                            errorDesc,
                            System.currentTimeMillis()
                        )
                    }
                }
            }
        })
    }

    /**
     * Plain twin of enqueueEncryptedRequest. The reply's FinStoreApp is converted directly,
     * falling back to localApplet when absent, with the same failure mapping and event recording.
     */
    private fun enqueuePlainRequest(
        appId: String,
        appType: String,
        currentVersion: Int?,
        localApplet: FinApplet?,
        errorPath: String,
        call: Call<ApiResponse<FinStoreApp>>,
        success: (FinApplet) -> Unit,
        error: (ApiError) -> Unit
    ) {
        var errorApi = finStoreConfig.apiServer + errorPath
        var errorDesc = ""

        call.enqueue(object : Callback<ApiResponse<FinStoreApp>> {
            override fun onFailure(
                call: Call<ApiResponse<FinStoreApp>>,
                t: Throwable
            ) {
                if (t is SocketTimeoutException) {
                    val errorMessage = t.localizedMessage
                    errorDesc = if (errorMessage.isNullOrBlank()) {
                        "Socket timeout"
                    } else {
                        errorMessage
                    }
                    error.invoke(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                } else {
                    errorDesc = t.localizedMessage ?: ""
                    error.invoke(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                }

                // Recorded with apiServer plus the route path, since onFailure never learns the
                // requested URL.
                recordReleaseEvent(
                    appId,
                    "",
                    TextHelper.pickInt(-1, currentVersion),
                    appType,
                    false,
                    "",
                    "",
                    finStoreConfig.apiServer,
                    errorApi,
                    errorDesc,
                    System.currentTimeMillis()
                )
            }

            @SuppressLint("StaticFieldLeak")
            override fun onResponse(
                call: Call<ApiResponse<FinStoreApp>>,
                response: Response<ApiResponse<FinStoreApp>>
            ) {
                // Conversion and callbacks run inside doAsync, as in the encrypted handler.
                doAsync {
                    if (response.isSuccessful()) {
                        val body = response.body() ?: throw NullPointerException()
                        // Falls back to localApplet when the reply carries no data, and that
                        // object's hashcode is then overwritten below.
                        val appItem: FinApplet? = body.data?.toFinApplet(
                            createAppletRepo().getAppletStore(),
                            appType,
                            finStoreConfig.apiServer,
                            body.hashcode
                        ) ?: localApplet
                        appItem?.hashcode = body.hashcode
                        // The applet is null only if neither the reply nor the caller supplied
                        // one. That case yields the network-exception error with the reply's HTTP
                        // code.
                        appItem?.let {
                            success.invoke(it)
                        } ?: error.invoke(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)).apply { httpStatusCode = response.code() })
                    } else {
                        // Read once, so the same string feeds the ApiError and the recorded
                        // description.
                        val errorBody = response.errorBody()?.string()
                        error.invoke(
                            gSon.fromJson(
                                errorBody, ApiError::class.java
                            ).apply { httpStatusCode = response.code() })
                        errorApi = response.raw()?.request()?.url()?.toString() ?: ""
                        errorDesc = errorBody ?: ""
                        recordReleaseEvent(
                            appId,
                            "",
                            TextHelper.pickInt(-1, currentVersion),
                            appType,
                            false,
                            "",
                            "",
                            finStoreConfig.apiServer,
                            errorApi,
                            errorDesc,
                            System.currentTimeMillis()
                        )
                    }
                }
            }
        })
    }

    /**
     * Forwards an access-exception record to eventRecorder. Every call in this class passes
     * success false, empty appletVersion, frameworkVersion and organId, the pickInt result as
     * code, and finStoreConfig.apiServer as apiUrl.
     */
    fun recordReleaseEvent(
        appletId: String,
        appletVersion: String,
        code: Int,
        appletType: String,
        success: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        time: Long
    ) {
        // 仅正式版记录事件
        if (appletType != "release") {
            // Any other type, such as "review", is dropped, so failures of review lookups are not
            // reported through this method.
            return
        }
        // Every argument except appletType is passed through unchanged.
        eventRecorder.reportAccessException(
            appletId,
            appletVersion,
            code,
            success,
            frameworkVersion,
            organId,
            apiUrl,
            url,
            desc,
            time
        )
    }

}
