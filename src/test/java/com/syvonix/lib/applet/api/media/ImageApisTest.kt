/*
 * Tests the image and video picker, preview, compress and album-saving calls of a running applet.
 * pick() invokes a call with a fresh callback id, takes the activity the SDK started for a result
 * and lets the test inspect its intent. It then answers that activity with RESULT_OK and the given
 * intent, and waits for the call's callback script. Returned finfile URLs are checked by resolving
 * them with tempFile() and reading the files. Permissions are granted on the shadow application,
 * and scopes set through AppletScopeManager, before the calls, so no prompt interrupts pick().
 */
package com.syvonix.lib.applet.api.media

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.view.ViewGroup
import androidx.core.content.FileProvider
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.api.RunningApplet
import com.syvonix.lib.applet.component.camera.capture.result.CaptureResult
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.utils.CrtUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The image and media picker calls through the running applet. The system's pickers and the
 * camera screen are outside the program: the test answers the screens the SDK starts.
 */
@RunWith(RobolectricTestRunner::class)
class ImageApisTest {

    private val applet = RunningApplet()
    private val activity = applet.activity
    /**
     * Resolves the applet's finfile URLs to files on disk.
     */
    private val config = activity.getAppConfig()

    init {
        // The file provider keeps its folders from the first test run in this JVM; each test has its own.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @After
    fun stop() = applet.stop()

    /** An image the user has on the device, outside the applet. */
    private fun picture(name: String, width: Int = 40): File = File(applet.app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * The `!!` fails the test when a returned URL doesn't resolve to a path.
     */
    private fun tempFile(url: String) = File(config.getFinFileAbsolutePath(activity, url)!!)

    /** Calls [event]; the screen it starts, answered with [result]; then the call's answer. */
    private fun pick(event: String, params: String, screen: (Intent) -> Unit = {}, result: Intent?): JSONObject {
        // Ids count up from 101, so a callback left from an earlier call can't match this one.
        // `calls` is set during construction, before any test runs.
        val id = "${++calls}"
        Harness.serviceBridge(activity).invoke(event, params, id)
        applet.idle()
        // The screen the SDK started for a result; the test plays the user's side.
        val started = shadowOf(activity).nextStartedActivityForResult
        screen(started.intent)
        // The result always comes back as RESULT_OK; only the intent, which may be null, varies.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        // Idles until this id's callback is the latest script; the test fails if it never arrives.
        assertTrue(Harness.idleUntil { applet.lastScript().contains("invokeCallbackHandler($id,") })
        return JSONObject(applet.lastScript().substringAfter("invokeCallbackHandler($id,").removeSuffix(")"))
    }

    private var calls = 100

    @Test
    fun imagesArePickedPreviewedCompressedAndSaved() {
        shadowOf(applet.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Sets the album scope ahead, so the save at the end needs no dialog.
        AppletScopeManager(activity, activity.getAppId()).setScopeStatus("scope.writePhotosAlbum", true)
        val a = picture("a.png")
        val b = picture("b.png", 50)

        // Two from the album, kept as they are.
        val chosen = pick("chooseImage", """{"count":2,"sourceType":["album"],"sizeType":["original"]}""", {
            assertEquals(Intent.ACTION_GET_CONTENT, it.action)
            assertEquals("image/*", it.type)
        }, Intent().apply {
            // Two URIs in ClipData stand for a multi-select answer; the label is unused here.
            clipData = ClipData.newRawUri("", Uri.fromFile(a)).apply { addItem(ClipData.Item(Uri.fromFile(b))) }
        })
        assertEquals("chooseImage:ok", chosen.getString("errMsg"))
        val paths = chosen.getJSONArray("tempFilePaths")
        assertEquals(2, paths.length())
        // The second path holds b's exact bytes, so the order is kept and "original" copies
        // without change.
        assertArrayEquals(b.readBytes(), tempFile(paths.getString(1)).readBytes())
        // The reported size is the copied file's length in bytes.
        assertEquals(b.length(), chosen.getJSONArray("tempFiles").getJSONObject(1).getLong("size"))

        // A photo from the camera screen.
        val photo = picture("photo.png")
        val shot = pick("chooseImage", """{"sourceType":["camera"]}""", {
            // The camera source opens EasyCameraActivity, whose result gives the photo's path
            // under CaptureResult.EXTRA_PATH.
            assertEquals(EasyCameraActivity::class.java.name, it.component!!.className)
        }, Intent().putExtra(CaptureResult.EXTRA_PATH, photo.absolutePath))
        val shotFile = tempFile(shot.getJSONArray("tempFilePaths").getString(0))
        // The camera copy decodes at the photo's 40 px width.
        assertEquals(40, BitmapFactory.decodeFile(shotFile.absolutePath).width)

        // chooseMedia, from the album and from the camera.
        val media = pick("chooseMedia", """{"sourceType":["album"],"mediaType":["image"]}""", {
            // An image-only chooseMedia narrows the picker through EXTRA_MIME_TYPES.
            assertEquals(listOf("image/*"), it.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        }, Intent().setData(Uri.fromFile(a)))
        assertEquals("image", media.getString("type"))
        val mediaFile = media.getJSONArray("tempFiles").getJSONObject(0)
        assertEquals("image", mediaFile.getString("fileType"))
        assertEquals(40, BitmapFactory.decodeFile(tempFile(mediaFile.getString("tempFilePath")).absolutePath).width)
        val captured = pick("chooseMedia", """{"sourceType":["camera"],"mediaType":["image"],"sizeType":["original"]}""",
            result = Intent().putExtra(CaptureResult.EXTRA_PATH, photo.absolutePath))
        // From the camera with "original", the copy matches the photo byte for byte.
        assertArrayEquals(photo.readBytes(), tempFile(captured.getJSONArray("tempFiles").getJSONObject(0).getString("tempFilePath")).readBytes())

        // Preview shows the current one of the applet's images.
        val url = paths.getString(1)
        assertEquals("previewImage:ok", applet.call("previewImage", """{"urls":["${paths.getString(0)}","$url"],"current":"$url"}""").getString("errMsg"))
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, viewer.component!!.className)
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val shown = (viewer.getSerializableExtra(MediaViewerActivity.EXTRA_DATA) as ArrayList<MediaViewerData>)[viewer.getIntExtra(MediaViewerActivity.EXTRA_INDEX, -1)]
        // The shown entry is the local file for `current`, not the first URL.
        assertEquals(MediaViewerData(1, tempFile(url).absolutePath), shown)

        val compressed = applet.call("compressImage", """{"src":"$url","quality":50}""")
        // b is 50 px wide, and quality 50 leaves its width unchanged.
        assertEquals(50, BitmapFactory.decodeFile(tempFile(compressed.getString("tempFilePath")).absolutePath).width)

        assertEquals("saveImageToPhotosAlbum:ok", applet.call("saveImageToPhotosAlbum", """{"filePath":"$url"}""").getString("errMsg"))
        // The saved copy is the only file in the public Pictures folder and keeps b's bytes.
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()!!.single()
        assertArrayEquals(b.readBytes(), saved.readBytes())
    }

    @Test
    fun videosArePickedAndSaved() {
        shadowOf(applet.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AppletScopeManager(activity, activity.getAppId()).setScopeStatus("scope.writePhotosAlbum", true)
        AppletScopeManager(activity, activity.getAppId()).setScopeStatus("scope.camera", true)
        /** A video the device player reads as 1920x1080 and 12.5 s long; the SDK reads its copy. */
        fun video(name: String) = File(applet.app.cacheDir, name).apply {
            // The content is 1000 counting bytes, enough for the byte comparisons below.
            writeBytes(ByteArray(1000) { it.toByte() })
            // The SDK reads metadata from its own copy, named from a digest of "chooseVideo_" plus
            // the source path. Metadata is therefore registered under that copy's path, not the
            // source's.
            val copy = File(config.getMiniAppTempPathWithUserId(activity), "tmp_${CrtUtils.digest("chooseVideo_$absolutePath")}.mp4").absolutePath
            // The frame is 1920x1080, which the cover and thumbnail sizes below divide by four.
            ShadowMediaMetadataRetriever.addFrame(copy, -1L, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
            // The duration is given in milliseconds.
            ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "12500")
        }

        val clip = video("clip.mp4")
        val chosen = pick("chooseVideo", """{"sourceType":["album"]}""", {
            // An album video opens with ACTION_OPEN_DOCUMENT.
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, it.action)
        }, Intent().setData(Uri.fromFile(clip)))
        assertEquals("chooseVideo:ok", chosen.getString("errMsg"))
        assertArrayEquals(clip.readBytes(), tempFile(chosen.getString("tempFilePath")).readBytes())
        assertEquals(12500, chosen.getInt("duration"))
        assertEquals(1920, chosen.getInt("width"))
        // 480 is a quarter of the 1920 frame width.
        assertEquals(480, BitmapFactory.decodeFile(tempFile(chosen.getString("coverImagePath")).absolutePath).width)

        // chooseMedia gives the duration in seconds, and a quarter-size thumbnail.
        val media = pick("chooseMedia", """{"sourceType":["album"],"mediaType":["video"]}""", result = Intent().setData(Uri.fromFile(clip)))
        assertEquals("video", media.getString("type"))
        val mediaFile = media.getJSONArray("tempFiles").getJSONObject(0)
        // chooseMedia gives 12500 ms as 12.
        assertEquals(12, mediaFile.getInt("duration"))
        assertArrayEquals(clip.readBytes(), tempFile(mediaFile.getString("tempFilePath")).readBytes())
        // 270 is a quarter of the 1080 frame height.
        assertEquals(270, BitmapFactory.decodeFile(tempFile(mediaFile.getString("thumbTempFilePath")).absolutePath).height)

        val recorded = video("recorded.mp4")
        // The camera opens the same EasyCameraActivity, here for a front-camera video of at most
        // 30.
        val shot = pick("chooseVideo", """{"sourceType":["camera"],"camera":"front","maxDuration":30}""", {
            assertEquals(EasyCameraActivity::class.java.name, it.component!!.className)
        }, Intent().putExtra(CaptureResult.EXTRA_PATH, recorded.absolutePath))
        assertArrayEquals(recorded.readBytes(), tempFile(shot.getString("tempFilePath")).readBytes())

        val saved = applet.call("saveVideoToPhotosAlbum", """{"filePath":"${shot.getString("tempFilePath")}"}""")
        assertEquals("saveVideoToPhotosAlbum:ok", saved.getString("errMsg"))
        // The saved video is the only file in the public DCIM folder.
        val copy = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles()!!.single()
        assertArrayEquals(recorded.readBytes(), copy.readBytes())
    }

    @Test
    fun refusalsCancelsAndBadFiles() {
        // The user refuses the camera; then allows the album, but leaves the picker with nothing.
        Harness.serviceBridge(activity).invoke("chooseImage", """{"sourceType":["camera"]}""", "7")
        applet.idle()
        // Refusing the request gives the "system permission disabled" failure.
        applet.answerPermissions(false)
        assertEquals("chooseImage:fail system permission disabled", applet.answer().getString("errMsg"))
        shadowOf(applet.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Harness.serviceBridge(activity).invoke("chooseImage", """{"sourceType":["album"]}""", "7")
        applet.idle()
        // A cancelled picker with no data answers cancel.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("chooseImage:cancel", applet.answer().getString("errMsg"))

        // Two sources: the user chooses in a sheet.
        Harness.serviceBridge(activity).invoke("chooseImage", """{"sourceType":["album","camera"]}""", "7")
        applet.idle()
        // The sheet's content holds three items; clicking the third answers cancel.
        val items = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertEquals(3, items.childCount)
        items.getChildAt(2).performClick()
        assertEquals("chooseImage:cancel", applet.answer().getString("errMsg"))
        // Or leaves the sheet with the back key.
        AppletScopeManager(activity, activity.getAppId()).setScopeStatus("scope.writePhotosAlbum", true)
        val answers = listOf("chooseMedia", "chooseVideo", "chooseImage").map { event ->
            Harness.serviceBridge(activity).invoke(event, """{"sourceType":["album","camera"]}""", "7")
            applet.idle()
            // The back key dismisses the sheet, and each call answers cancel.
            ShadowDialog.getLatestDialog().onBackPressed()
            applet.idle()
            applet.answer().getString("errMsg")
        }
        assertEquals(listOf("chooseMedia:cancel", "chooseVideo:cancel", "chooseImage:cancel"), answers)

        // The album scope refused: nothing opens.
        AppletScopeManager(activity, activity.getAppId()).setScopeStatus("scope.writePhotosAlbum", false)
        // With the album scope refused, chooseMedia and saveImageToPhotosAlbum fail at once.
        assertEquals("chooseMedia:fail auth deny", applet.call("chooseMedia").getString("errMsg"))
        assertEquals("saveImageToPhotosAlbum:fail auth deny", applet.call("saveImageToPhotosAlbum", """{"filePath":"finfile://usr/a.png"}""").getString("errMsg"))
        AppletScopeManager(activity, activity.getAppId()).setScopeStatus("scope.writePhotosAlbum", true)
        // With the scope allowed, a missing file fails instead.
        assertEquals("saveImageToPhotosAlbum:fail file not exist", applet.call("saveImageToPhotosAlbum", """{"filePath":"finfile://usr/a.png"}""").getString("errMsg"))
        // An empty sourceType list fails.
        assertEquals("chooseVideo:fail", applet.call("chooseVideo", """{"sourceType":[]}""").getString("errMsg"))
        assertEquals("previewImage:fail url not exist", applet.call("previewImage", """{"urls":["finfile://usr/a.png"]}""").getString("errMsg"))
        assertEquals("compressImage:fail src not exist", applet.call("compressImage", """{"src":"finfile://usr/a.png"}""").getString("errMsg"))
        // Only a video goes to the album as one.
        File(config.getMiniAppUserDataPath(activity), "a.png").writeBytes(picture("a.png").readBytes())
        // saveVideoToPhotosAlbum fails on an existing file that is an image.
        assertEquals("saveVideoToPhotosAlbum:fail", applet.call("saveVideoToPhotosAlbum", """{"filePath":"finfile://usr/a.png"}""").getString("errMsg"))
    }
}
