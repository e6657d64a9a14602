/*
 * Drives a camera inserted into the sample applet's page under Robolectric. start() registers a
 * back and a front camera, media info and disk stats, grants permissions and applet scopes, and
 * launches the applet; stop() removes the camera before the store stops. insert() and page()
 * answer page bridge events, insert() also handing the preview a surface, while invoke() sends
 * cameraContextInvoke through the applet. Tests push synthetic NV21 frames from frame() through
 * the shadow camera's preview callback and then check files written or the JS evaluated in the
 * page or service. The DeviceCamera shadow adds thumbnail sizes to the camera parameters.
 */
package com.syvonix.lib.applet.camera

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Environment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.Camera1Preview
import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.store.StoreServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** The sample applet's page inserts a camera through its bridge; the service drives it with cameraContextInvoke. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraJobsTest.DeviceCamera::class])
class CameraJobsTest {

    private lateinit var store: StoreServer
    private lateinit var activity: FinAppHomeActivity

    @Before
    fun start() {
        // The device: a back camera (0) and a front one (1), granted, with room on its data folder.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        // Any media source reports a default MediaInfo, so players built over recorded files can
        // be prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000)
        val app = RuntimeEnvironment.getApplication()
        // Runtime permissions for the camera and for recording audio.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        store = Harness.startStore()
        activity = Harness.startApplet(app)
        // Applet scopes for this appId; insert and takePhoto fail with "auth deny" while
        // scope.camera is off.
        AppletScopeManager(activity, activity.getAppContext().appId).apply {
            setScopeStatus("scope.camera", true)
            setScopeStatus("scope.record", true)
        }
    }

    @After
    fun stop() {
        // Removes the camera on webview 1 before the store stops; the call also answers when no
        // camera was inserted.
        Harness.call(activity, "cameraContextInvoke", """{"cname":"removeCamera","webviewId":1}""")
        store.stop()
    }

    private val pageCore get() = activity.finAppletContainer.getPageManager()!!.currentPageInfo!!.currentPageCore

    /**
     * orEmpty lets the startsWith polls run before any script has been evaluated.
     */
    private val pageJs get() = shadowOf(pageCore.pageWebView).lastEvaluatedJavascript.orEmpty()

    /**
     * The first CameraLayout among the page's HTML layout children, and its first child as the
     * preview; null when none is inserted or after removal.
     */
    private val preview get() = (0 until pageCore.htmlWebLayout.childCount).map { pageCore.htmlWebLayout.getChildAt(it) }
        .filterIsInstance<CameraLayout>().firstOrNull()?.getChildAt(0) as? Camera1Preview

    /**
     * Reads the preview's private camera field by reflection to reach the open Camera and its
     * shadow; it needs a preview to be present.
     */
    private val camera get() = Camera1Preview::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(preview) as Camera

    /** The page's JS calls its bridge: the answer it gets back. */
    private fun page(event: String, params: String, id: Int): JSONObject {
        (shadowOf(pageCore.pageWebView).getJavascriptInterface("PageJSBridgeNative") as FinWebView.JsInterface).invoke(event, params, "$id")
        // Waits, with the limit 10 given to idleUntil, for this id's callback, then parses the
        // JSON between "(id," and the closing paren.
        assertTrue(Harness.idleUntil(10) { pageJs.startsWith("FinChatJSBridge.invokeCallbackHandler($id,") })
        return JSONObject(pageJs.substringAfter("($id,").removeSuffix(")"))
    }

    /**
     * Pre-incremented, so inserts use ids 21, 22 and so on, apart from the 10 and 11 the tests
     * pass to page().
     */
    private var insertions = 20

    /** Inserts a camera, its surface shown as the screen would (720x1280). */
    private fun insert(extra: String = ""): JSONObject {
        val id = ++insertions
        // extra is spliced inside the object, so it must begin with a comma, such as
        // ,"isScanCodeMode":true.
        val params = """{"cameraId":"c1","webviewId":1,"position":{"width":360,"height":640,"left":0,"top":0},"frameSize":"medium"$extra}"""
        (shadowOf(pageCore.pageWebView).getJavascriptInterface("PageJSBridgeNative") as FinWebView.JsInterface).invoke("insertCamera", params, "$id")
        // The test hands the preview a surface itself, as a 720x1280 screen would.
        val surface = SurfaceTexture(0)
        // Safe-calls because the preview may not exist yet, or at all when the insert is refused.
        preview?.surfaceTextureListener?.onSurfaceTextureAvailable(surface, 720, 1280)
        preview?.setSurfaceTexture(surface)
        assertTrue(Harness.idleUntil(10) {
            // The notification repeats on every poll until the callback arrives, in case the
            // preview appears only after the first.
            preview?.surfaceTextureListener?.onSurfaceTextureAvailable(surface, 720, 1280)
            pageJs.startsWith("FinChatJSBridge.invokeCallbackHandler($id,")
        })
        return JSONObject(pageJs.substringAfter("($id,").removeSuffix(")"))
    }

    /**
     * data is spliced raw, so it must already be JSON.
     */
    private fun invoke(cname: String, data: String = "{}") =
        Harness.call(activity, "cameraContextInvoke", """{"cname":"$cname","webviewId":1,"data":$data}""")

    /** An NV21 frame of the preview's size: the luminance given, no colour. */
    private fun frame(luma: (Int, Int) -> Boolean = { _, _ -> true }): ByteArray {
        // Sized from the camera's current preview parameters so the frame matches what the preview
        // expects.
        val size = camera.parameters.previewSize
        // NV21 is width*height luma bytes then half as many chroma bytes; for 4x2 that gives 8 + 4
        // = 12. Chroma 128 means no colour, and index i is pixel (i % width, i / width) with luma
        // 255 or 0.
        return ByteArray(size.width * size.height * 3 / 2) { i ->
            if (i >= size.width * size.height) 128.toByte()
            else if (luma(i % size.width, i / size.width)) 255.toByte() else 0
        }
    }

    /** The device's cameras, which also name their thumbnail sizes as a real camera does. */
    @Implements(Camera::class)
    class DeviceCamera : ShadowCamera() {
        @Implementation
        public override fun getParameters(): Camera.Parameters = super.getParameters().apply { set("jpeg-thumbnail-size-values", "0x0,160x120") }
    }

    @Test
    fun insertUpdateAndRemoveTheCamera() {
        val inserted = insert()
        assertEquals("insertCamera:ok", inserted.getString("errMsg"))
        // The back camera, id 0, opens first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        assertEquals("updateCamera:ok", page("updateCamera", """{"cname":"devicePosition"}""", 10).getString("errMsg"))
        // Switching devicePosition reopens on the front camera, id 1.
        assertTrue(Harness.idleUntil(10) { ShadowCamera.getLastOpenedCameraId() == 1 })
        assertEquals("updateCamera:ok", page("updateCamera", """{"cname":"frameSize","frameSize":"large"}""", 11).getString("errMsg"))
        assertEquals("removeCamera:ok", invoke("removeCamera").getString("errMsg"))
        // Removal takes the preview out of the page's layout.
        assertTrue(Harness.idleUntil(10) { preview == null })
    }

    @Test
    fun takePhotoSavesATempImage() {
        insert()
        val photo = invoke("takePhoto", """{"quality":"high"}""")
        assertEquals("takePhoto:ok", photo.getString("errMsg"))
        // tempImagePath is a finfile path that the app config maps to an absolute file.
        val file = File(activity.finAppletContainer.getAppConfig().getFinFileAbsolutePath(activity, photo.getString("tempImagePath"))!!)
        assertTrue(file.length() > 0)
    }

    @Test
    fun recordSavesAVideoAndItsThumbnail() {
        insert()
        assertEquals("startRecord:ok", invoke("startRecord").getString("errMsg"))
        val config = activity.finAppletContainer.getAppConfig()
        // The user's temp folder, where the recording is written.
        val dir = File(config.getMiniAppTempPathWithUserId(activity))
        assertTrue(Harness.idleUntil(10) {
            // Frames are pushed on every poll until an mp4 with content appears.
            shadowOf(camera).invokePreviewCallback(frame())
            dir.listFiles()!!.any { it.extension == "mp4" && it.length() > 0 }
        })
        val video = invoke("stopRecord")
        assertEquals("stopRecord:ok", video.getString("errMsg"))
        assertTrue(File(config.getFinFileAbsolutePath(activity, video.getString("tempVideoPath"))!!).length() > 0)
        // The thumbnail only has to exist, not to have content.
        assertTrue(File(config.getFinFileAbsolutePath(activity, video.getString("tempThumbPath"))!!).exists())
    }

    @Test
    fun scanCodeModeReportsTheQrCodeInAFrame() {
        insert(""","isScanCodeMode":true""")
        val size = camera.parameters.previewSize
        // Encoded at the preview's size so one code fills the whole frame.
        val qr = QRCodeWriter().encode("https://example.com/scan", BarcodeFormat.QR_CODE, size.width, size.height)
        assertTrue(Harness.idleUntil(10) {
            // Luma is inverted, so set modules come out as 0 and the code reads dark on light.
            shadowOf(camera).invokePreviewCallback(frame { x, y -> !qr.get(x, y) })
            pageJs.contains("onCameraScanCode")
        })
        // The event JSON sits between "'onCameraScanCode'," and the last comma of the script.
        val event = JSONObject(pageJs.substringAfter("'onCameraScanCode',").substringBeforeLast(","))
        assertEquals("https://example.com/scan", event.getString("result"))
        assertEquals("QR_CODE", event.getString("type"))
    }

    @Test
    fun frameListenerHandsTheServiceEachFrame() {
        insert()
        // The cname cameraFrameListenerStart answers as "startCameraFrameListener:ok".
        assertEquals("startCameraFrameListener:ok", invoke("cameraFrameListenerStart").getString("errMsg"))
        // The service's FinWebView, found by type among the app service's children.
        val service = activity.finAppletContainer.appService!!.let { s -> (0 until s.childCount).map { s.getChildAt(it) }.filterIsInstance<FinWebView>().first() }
        // Alternating light and dark columns, so any reordering of bytes would show.
        val bytes = frame { x, _ -> x % 2 == 0 }
        assertTrue(Harness.idleUntil(10) {
            shadowOf(camera).invokePreviewCallback(bytes)
            shadowOf(service).lastEvaluatedJavascript.orEmpty().contains("cameraFrameListener")
        })
        val event = JSONObject(shadowOf(service).lastEvaluatedJavascript.substringAfter("'cameraFrameListener',").substringBeforeLast(","))
        // The event's url names a finfile resource; its bytes must equal the frame that was fed
        // in.
        val part = FinFileResourceUtil.getFinFileResource(activity, event.getString("url"))!!.data.readBytes()
        assertTrue(bytes.contentEquals(part))
    }

    /** The RGBA the camera makes of each preview frame it hands the frame listener: a grey frame stays grey and opaque. */
    @Test
    fun aGreyFrameBecomesGreyOpaqueRgba() {
        // 4x2 gives 8 luma bytes at 200 and 4 chroma bytes at 128, 12 in all, and 32 RGBA bytes
        // out.
        val (width, height) = 4 to 2
        val nv21 = ByteArray(width * height * 3 / 2) { if (it < width * height) 200.toByte() else 128.toByte() }
        val rgba = ByteArray(width * height * 4)
        YuvUtil.convertNv21ToRgba(nv21, rgba, width, height)
        // Each pixel must come out as 200, 200, 200, 255; masking with 0xFF reads the signed bytes
        // as 0 to 255, since 200 is stored as -56.
        assertEquals(List(width * height) { listOf(200, 200, 200, 255) }, rgba.map { it.toInt() and 0xFF }.chunked(4))
    }

    @Test
    fun refusalsAndFailuresAnswerTheApplet() {
        val scopes = AppletScopeManager(activity, activity.getAppContext().appId)
        // With scope.camera off, both the insert and takePhoto answer "auth deny".
        scopes.setScopeStatus("scope.camera", false)
        assertEquals("insertCamera:fail auth deny", insert().getString("errMsg"))
        assertEquals("takePhoto:fail auth deny", invoke("takePhoto", """{"quality":"low"}""").getString("errMsg"))
        scopes.setScopeStatus("scope.camera", true)
        // With the scope back but no camera inserted, takePhoto still fails.
        assertTrue(invoke("takePhoto", """{"quality":"low"}""").getString("errMsg").contains("fail"))

        // A device without cameras: the insert fails, and once they are there the next one opens.
        ShadowCamera.clearCameraInfo()
        // With no camera info registered, the insert fails.
        assertTrue(insert().getString("errMsg").startsWith("insertCamera:fail"))
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        assertEquals("insertCamera:ok", insert(""","isScanCodeMode":true""").getString("errMsg"))

        // Scan mode records nothing; nothing recording stops nothing; one frame listener at a time.
        assertTrue(invoke("startRecord").getString("errMsg").contains("fail"))
        assertTrue(invoke("stopRecord").getString("errMsg").contains("fail"))
        // The first listener start succeeds, so the second one fails.
        invoke("cameraFrameListenerStart")
        assertTrue(invoke("cameraFrameListenerStart").getString("errMsg").contains("fail"))
        // With no frame taken, removing the listener still answers.
        assertEquals("cameraFrameListenerRemove:ok", invoke("cameraFrameListenerRemove").getString("errMsg"))
    }
}
