/*
 * Declares the applet store's HTTP endpoints as a Retrofit interface, and every method sends the
 * store config JSON in a header. Most GET methods fill timestamp (seconds), uuid and sign with
 * defaults when called from Kotlin, so each call gets fresh values. The sign comes from
 * ApiSignature.signWithConfigJson over the config JSON and "name=value" strings of the other query
 * parameters. Path segments, headers and bodies never go into the sign. Several methods come in
 * pairs that send the same request to the same path and differ only in the declared response type:
 * one is wrapped in EncryptInfo, the other is not.
 */
package com.syvonix.lib.applet.net.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import com.syvonix.lib.applet.net.ApiSignature
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.rest.model.PrivacyDoc
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import java.util.UUID

interface AppletStoreApi {

    /**
     * sign must stay the last parameter, because a Kotlin default can only read parameters
     * declared before it. If a caller passes its own timestamp or uuid, the sign is computed from
     * those values. For example, when currentTimeMillis is 1234567, timestamp becomes 1234 and
     * "timestamp=1234" goes into the sign. The signed strings are passed in alphabetical order of
     * their names.
     */
    @GET("runtime/latest-basic-pack")
    fun getLatestFrameworkInfoV2(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Header("mop-basic-pack-version") basicPackVersion: String,
        @Header("organId") organId: String?,
        @Query("sdkPlat") sdkPlat: String = "Android",
        @Query("sdkVer") sdkVer: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ApiSignature.signWithConfigJson(finAppletStoreConfigJson, "sdkPlat=$sdkPlat", "sdkVer=$sdkVer", "timestamp=$timestamp", "uuid=$uuid")
    ): Call<ApiResponse<EncryptInfo<FrameworkInfo>>>

    @GET("runtime/latest-basic-pack")
    fun getLatestFrameworkInfo(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Header("mop-basic-pack-version") basicPackVersion: String?,
        @Header("organId") organId: String?,
        @Query("sdkPlat") sdkPlat: String = "Android",
        @Query("sdkVer") sdkVer: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ApiSignature.signWithConfigJson(finAppletStoreConfigJson, "sdkPlat=$sdkPlat", "sdkVer=$sdkVer", "timestamp=$timestamp", "uuid=$uuid")
    ): Call<ApiResponse<FrameworkInfo>>

    /**
     * appId and version are path segments and are not part of the sign, which covers only
     * timestamp and uuid. Two requests for different applets therefore differ in their sign only
     * through those two values.
     */
    @GET("runtime/app/{appId}/{version}")
    fun getAppletInfo(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Header("mop-device-id") deviceId: String,
        @Path("appId") appId: String,
        @Path("version") version: Int,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ApiSignature.signWithConfigJson(finAppletStoreConfigJson, "timestamp=$timestamp", "uuid=$uuid")
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * This POST carries no timestamp, uuid or sign query. The nullable hashcode and qrcodeSign
     * headers are left out when null. The response is expected inside EncryptInfo.
     */
    @POST("runtime/build/app-info")
    fun getBuildAppletInfo(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Header("mop-device-id") deviceId: String,
        @Header("hashcode") hashcode: String?,
        @Header("mop-qrcode-sign") qrcodeSign: String?,
        @Body body: AppletInfoReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * This sends the same request as getBuildAppletInfo. Retrofit only parses the body as
     * FinStoreApp directly, so the caller picks whichever method matches the shape the server
     * returns.
     */
    @POST("runtime/build/app-info")
    fun getBuildAppletInfoDirect(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Header("mop-device-id") deviceId: String,
        @Header("hashcode") hashcode: String?,
        @Header("mop-qrcode-sign") qrcodeSign: String?,
        @Body body: AppletInfoReq
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * The batch request travels entirely in the body, with no signed query. The response is
     * expected inside EncryptInfo.
     */
    @POST("runtime/gray-release/batch/app")
    fun getGrayAppletVersionBatch(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Header("mop-device-id") deviceId: String,
        @Body body: GrayAppletVersionBatchReq
    ): Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>

    /**
     * This is the same request as getGrayAppletVersionBatch, with the response parsed without the
     * EncryptInfo wrapper.
     */
    @POST("runtime/gray-release/batch/app")
    fun getGrayAppletVersionBatchInfo(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Header("mop-device-id") deviceId: String,
        @Body body: GrayAppletVersionBatchReq
    ): Call<ApiResponse<GrayAppletVersionBatchResp>>

    /**
     * The hashcode header is nullable and is left out when null. The result is a single
     * FinStoreApp wrapped in EncryptInfo.
     */
    @POST("runtime/gray-release/app")
    fun getGrayAppletVersion(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Header("mop-device-id") deviceId: String,
        @Header("hashcode") hashcode: String?,
        @Body body: GrayAppletVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * This is the same request as getGrayAppletVersion, with the response read as a plain
     * FinStoreApp.
     */
    @POST("runtime/gray-release/app")
    fun getGrayAppletVersionInfo(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Header("mop-device-id") deviceId: String,
        @Header("hashcode") hashcode: String?,
        @Body body: GrayAppletVersionReq
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * Only the EncryptInfo-wrapped form of this endpoint is declared.
     */
    @POST("runtime/app/version/info")
    fun getAppletVersionInfo(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Header("mop-device-id") deviceId: String,
        @Body body: AppletInfoVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * The sign uses the raw qrcode value, while Retrofit URL-encodes the query value it sends. Any
     * encoding therefore affects the transmitted parameter but not the signed string.
     */
    @GET("runtime/qrcode/app")
    fun parseAppletInfoFromWXQrCode(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Query("qrcode") qrcode: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ApiSignature.signWithConfigJson(finAppletStoreConfigJson, "qrcode=$qrcode", "timestamp=$timestamp", "uuid=$uuid")
    ): Call<ApiResponse<ParsedAppletInfo>>

    /**
     * There is no signed query here. The payload is a plain String inside ApiResponse.
     */
    @POST("runtime/domain/crt")
    fun getDomainCrt(
        @Header("fin-applet-store-config-json") configJson: String,
        @Body body: DomainCrtReq
    ): Call<ApiResponse<String>>

    /**
     * deviceId has no default, so a Kotlin call that leaves it out resolves to the overload below.
     * isSign defaults to 0 and is always included in the sign, even when left at its default.
     */
    @GET("runtime/control/config-info")
    fun getLicenseConfig(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Query("deviceId") deviceId: String,
        @Query("isSign") isSign: Int = 0,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ApiSignature.signWithConfigJson(finAppletStoreConfigJson, "deviceId=$deviceId", "isSign=$isSign", "timestamp=$timestamp", "uuid=$uuid")
    ): Call<ApiResponse<LicenseConfigCipherText>>

    /**
     * This overload sends no deviceId, so the sign covers only isSign, timestamp and uuid.
     */
    @GET("runtime/control/config-info")
    fun getLicenseConfig(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Query("isSign") isSign: Int = 0,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ApiSignature.signWithConfigJson(finAppletStoreConfigJson, "isSign=$isSign", "timestamp=$timestamp", "uuid=$uuid")
    ): Call<ApiResponse<LicenseConfigCipherText>>

    /**
     * searchText goes into the sign as given, so the server must check the sign against the
     * decoded query value.
     */
    @GET("runtime/search/app")
    fun searchApplets(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Query("searchText") searchText: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ApiSignature.signWithConfigJson(finAppletStoreConfigJson, "searchText=$searchText", "timestamp=$timestamp", "uuid=$uuid")
    ): Call<ApiResponse<SearchAppletResponse>>

    /**
     * deviceUuid is a separate query value from the random uuid generated for each request, and
     * both are signed.
     */
    @GET("runtime/data-report/config")
    fun getReportConfig(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Query("deviceUuid") deviceUuid: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ApiSignature.signWithConfigJson(finAppletStoreConfigJson, "deviceUuid=$deviceUuid", "timestamp=$timestamp", "uuid=$uuid")
    ): Call<ApiResponse<ReportConfig>>

    /**
     * As with getAppletInfo, the path appId is not signed.
     */
    @GET("runtime/privacy/setting/get/{appId}")
    fun getAppletPrivacy(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Path("appId") appId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ApiSignature.signWithConfigJson(finAppletStoreConfigJson, "timestamp=$timestamp", "uuid=$uuid")
    ): Call<ApiResponse<PrivacySetting>>

    /**
     * This uses the same signing scheme as getAppletPrivacy against the document endpoint.
     */
    @GET("runtime/privacy/doc/get/{appId}")
    fun getAppletPrivacyDoc(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Path("appId") appId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ApiSignature.signWithConfigJson(finAppletStoreConfigJson, "timestamp=$timestamp", "uuid=$uuid")
    ): Call<ApiResponse<PrivacyDoc>>

    /**
     * The caller supplies Content-Encoding, and it must match how the body is actually encoded.
     * Neither the body nor this header is signed.
     */
    @POST("runtime/data-report/apm/private")
    fun getPrivateReportConfig(
        @Header("fin-applet-store-config-json") finAppletStoreConfigJson: String,
        @Body body: PrivateReportReq,
        @Header("Content-Encoding") contentEncoding: String
    ): Call<ApiResponse<ReportConfig>>
}
