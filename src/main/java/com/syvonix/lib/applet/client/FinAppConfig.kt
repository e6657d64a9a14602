package com.syvonix.lib.applet.client

/**
 * The host's configuration of the SDK. The host hands it to [FinAppClient.init]; each applet
 * activity gets it as Gson JSON in its start intent.
 */
class FinAppConfig {

    /** The applet stores this host reaches; the first one is the default. */
    var finStoreConfigs: List<FinStoreConfig> = emptyList()

    var userId: String? = null

    /** The URL schemes an applet may open in other apps. */
    var schemes: List<String>? = null

    /** The word the host uses for "applet" in the texts the SDK shows. */
    var appletText: String? = null

    var isDebugMode = false

    var appletDebugMode = AppletDebugMode.RELEASE

    var xLogDir: String? = null

    var logLevel = 0

    var logMaxAliveSec = 0L

    var isBindAppletWithMainProcess = false

    var killAppletProcessNotice: String? = null

    var isFloatModel = false

    /** Headers every request, download and upload of an applet carries; the call's own win. */
    var header: Map<String, String>? = null

    /** Lets a local applet's network calls take any server certificate. */
    var isIgnoreWebviewCertAuth = false
    /** The host keeps the device and app details of getSuperviseInfo from its applets. */
    var isDisableGetSuperviseInfo = false

    /** How many pages an applet's page stack holds at most. */
    var pageCountLimit = 10

    var screenShotPriority = FinAppConfigPriority.GLOBAL

    var uiConfig: UiConfig? = null

    /** Whether private APM reports go to the store gzip-compressed. */
    var isEnableApmDataCompression = false

    /** Extra fields the host adds to each private APM report. */
    var apmExtendInfo: Map<String, Any>? = null

    class UiConfig {

        var isAutoAdaptDarkMode = false

        /** The class name of the host's own loading page, if it has one. */
        var loadingLayoutCls: String? = null
    }

    enum class AppletDebugMode {
        DEBUG,
        RELEASE
    }
}
