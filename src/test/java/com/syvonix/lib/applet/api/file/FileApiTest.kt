package com.syvonix.lib.applet.api.file

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.webkit.MimeTypeMap
import android.webkit.WebView
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.Harness.call
import com.syvonix.lib.applet.Harness.callSync
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.store.StoreServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class FileApiTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: StoreServer
    /**
     * Set in start after the store is up, since the applet is started against that store.
     */
    private lateinit var applet: FinAppHomeActivity

    @Before
    fun start() {
        store = Harness.startStore()
        applet = Harness.startApplet(app)
    }

    @After
    fun stopStore() = store.stop()

    /**
     * The three-argument call inside resolves to the imported Harness.call, not to this
     * two-parameter member.
     */
    private fun call(event: String, params: String = "{}") = call(applet, event, params)

    private fun errMsg(event: String, params: String) = call(event, params).getString("errMsg")

    /**
     * Resolves a finfile URL through the app config to its absolute path on disk; the !! fails the
     * test if the URL maps to nothing.
     */
    private fun local(url: String) = File(applet.finAppletContainer.getAppConfig().getFinFileAbsolutePath(applet, url)!!)

    /**
     * Lowercase hex of the digest, two digits per byte, for comparison with getFileInfo's digest.
     */
    private fun hex(algorithm: String, bytes: ByteArray) =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun writeAppendAndReadFilesInTheUserFolder() {
        val f = "finfile://usr/notes.txt"
        // Writing empty data leaves an empty file for the appends to extend.
        assertEquals("writeFile:ok", errMsg("writeFile", """{"filePath":"$f","data":""}"""))
        assertEquals("appendFile:ok", errMsg("appendFile", """{"filePath":"$f","data":"ab"}"""))
        // The hex data is decoded to bytes before it is appended, so the readFile below shows abc.
        assertEquals("appendFileSync:ok", callSync(applet, "appendFileSync", """{"filePath":"$f","data":"63","encoding":"hex"}""").getString("errMsg"))
        assertEquals("abc", call("readFile", """{"filePath":"$f","encoding":"utf8"}""").getString("data"))
        // A base64 write replaces the contents rather than appending, as the xyz read below shows.
        assertEquals("writeFile:ok", errMsg("writeFile", """{"filePath":"$f","data":"eHl6","encoding":"base64"}"""))
        assertEquals("xyz", local(f).readText())
        assertEquals("writeFileSync:ok", callSync(applet, "writeFileSync", """{"filePath":"$f","data":"hello"}""").getString("errMsg"))
        // Hex output is uppercase, so hello reads as 68656C6C6F.
        assertEquals("68656C6C6F", callSync(applet, "readFileSync", """{"filePath":"$f","encoding":"hex"}""").getString("data"))
        // position skips bytes: starting at 2 in hello gives llo, while length 2 from the start
        // gives he, which is aGU= in base64.
        assertEquals("llo", call("readFile", """{"filePath":"$f","encoding":"utf8","position":2}""").getString("data"))
        assertEquals("aGU=", call("readFile", """{"filePath":"$f","encoding":"base64","length":2}""").getString("data"))
        // Position 2 plus length 4 reaches byte 6 of a 5-byte file, so the read is refused rather
        // than shortened.
        assertEquals("readFile:fail the value of \"length\" is out of range",
            errMsg("readFile", """{"filePath":"$f","encoding":"utf8","position":2,"length":4}"""))
        assertEquals("readFile:fail Unknown charset for encoding(klingon)", errMsg("readFile", """{"filePath":"$f","encoding":"klingon"}"""))
        // A missing filePath fails with the JSON library's own message.
        assertEquals("readFileSync:fail No value for filePath", callSync(applet, "readFileSync", "{}").getString("errMsg"))

        val empty = "finfile://usr/empty.txt"
        // Appending empty data to a missing file creates it empty.
        call("appendFile", """{"filePath":"$empty","data":""}""")
        assertEquals("", call("readFile", """{"filePath":"$empty","encoding":"utf8"}""").getString("data"))

        val info = call("getFileInfo", """{"filePath":"$f"}""")
        // Size and digest describe the hello written last; the digest defaults to MD5, and sha1
        // switches it.
        assertEquals(5, info.getInt("size"))
        assertEquals(hex("MD5", "hello".toByteArray()), info.getString("digest"))
        assertEquals(hex("SHA-1", "hello".toByteArray()), call("getFileInfo", """{"filePath":"$f","digestAlgorithm":"sha1"}""").getString("digest"))
    }

    @Test
    fun foldersCopiesRenamesAndDeletes() {
        // Without recursive, mkdir needs the parent folder to exist.
        assertEquals("mkdir:fail no such file or directory finfile://usr/a/b", errMsg("mkdir", """{"dirPath":"finfile://usr/a/b"}"""))
        assertEquals("mkdir:ok", errMsg("mkdir", """{"dirPath":"finfile://usr/a/b","recursive":true}"""))
        // A second mkdir of an existing folder fails.
        assertEquals("mkdirSync:fail file already exists finfile://usr/a/b",
            callSync(applet, "mkdirSync", """{"dirPath":"finfile://usr/a/b"}""").getString("errMsg"))
        call("appendFile", """{"filePath":"finfile://usr/a/f.txt","data":"v"}""")
        assertEquals("copyFile:ok", errMsg("copyFile", """{"srcPath":"finfile://usr/a/f.txt","destPath":"finfile://usr/a/b/g.txt"}"""))
        assertEquals("copyFileSync:ok", callSync(applet, "copyFileSync", """{"srcPath":"finfile://usr/a/f.txt","destPath":"finfile://usr/c.txt"}""").getString("errMsg"))
        assertEquals("rename:ok", errMsg("rename", """{"oldPath":"finfile://usr/a/b/g.txt","newPath":"finfile://usr/a/h.txt"}"""))
        assertEquals("renameSync:ok", callSync(applet, "renameSync", """{"oldPath":"finfile://usr/c.txt","newPath":"finfile://usr/d.txt"}""").getString("errMsg"))
        // a folder can't move into its own subfolder
        assertEquals("rename:fail", errMsg("rename", """{"oldPath":"finfile://usr/a","newPath":"finfile://usr/a/b/a"}"""))
        assertEquals("v", local("finfile://usr/a/h.txt").readText())
        val names = call("readdir", """{"dirPath":"finfile://usr/a"}""").getJSONArray("data")
        // readdir gives the direct children by name only, both the folder b and the two files.
        assertEquals(setOf("b", "f.txt", "h.txt"), (0 until names.length()).map { names.getString(it) }.toSet())
        // b is empty now that its g.txt has been renamed out.
        assertEquals(0, callSync(applet, "readdirSync", """{"dirPath":"finfile://usr/a/b"}""").getJSONArray("data").length())
        assertEquals("access:ok", errMsg("access", """{"path":"finfile://usr/a/h.txt"}"""))
        assertEquals("unlink:ok", errMsg("unlink", """{"filePath":"finfile://usr/a/h.txt"}"""))
        assertEquals("accessSync:fail no such file or directory finfile://usr/a/h.txt",
            callSync(applet, "accessSync", """{"path":"finfile://usr/a/h.txt"}""").getString("errMsg"))
        assertEquals("unlinkSync:ok", callSync(applet, "unlinkSync", """{"filePath":"finfile://usr/d.txt"}""").getString("errMsg"))
        // A folder with contents needs recursive to be removed.
        assertEquals("rmdir:fail directory not empty", errMsg("rmdir", """{"dirPath":"finfile://usr/a"}"""))
        assertEquals("rmdir:ok", errMsg("rmdir", """{"dirPath":"finfile://usr/a","recursive":true}"""))
        assertFalse(local("finfile://usr/a").exists())
        call("mkdir", """{"dirPath":"finfile://usr/e"}""")
        assertEquals("rmdirSync:ok", callSync(applet, "rmdirSync", """{"dirPath":"finfile://usr/e"}""").getString("errMsg"))
    }

    @Test
    fun savedFilesAndZips() {
        // Temp files live at the finfile root with a tmp_ prefix, and the test writes this one
        // directly on disk.
        val temp = local("finfile://tmp_1.txt").apply { parentFile!!.mkdirs(); writeText("saved") }
        val saved = call("saveFile", """{"tempFilePath":"finfile://tmp_1.txt"}""").getString("savedFilePath")
        // saveFile moves the temp file into a store_ path, so the original no longer exists.
        assertTrue(saved, saved.startsWith("finfile://store_"))
        assertFalse(temp.exists())
        val list = call("getSavedFileList").getJSONArray("fileList")
        assertEquals(saved, list.getJSONObject(0).getString("filePath"))
        assertEquals(5, call("getSavedFileInfo", """{"filePath":"$saved"}""").getInt("size"))
        local("finfile://tmp_2.txt").writeText("kept")
        // When filePath is given, saveFileSync saves to that user path instead of a store_ one.
        assertEquals("finfile://usr/k/kept.txt",
            callSync(applet, "saveFileSync", """{"tempFilePath":"finfile://tmp_2.txt","filePath":"finfile://usr/k/kept.txt"}""").getString("savedFilePath"))
        assertEquals("removeSavedFile:ok", errMsg("removeSavedFile", """{"filePath":"$saved"}"""))
        // The list is empty after the removal even though kept.txt was saved, so a save to a user
        // path is not listed.
        assertEquals(0, call("getSavedFileList").getJSONArray("fileList").length())

        val zip = local("finfile://usr/p.zip").apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("in/a.txt")); it.write("zipped".toByteArray()); it.closeEntry()
            // This entry's path leads out of the target folder.
            it.putNextEntry(ZipEntry("../escape.txt")); it.write("x".toByteArray()); it.closeEntry()
        }
        assertEquals("unzip:ok", errMsg("unzip", """{"zipFilePath":"finfile://usr/p.zip","targetPath":"finfile://usr/out"}"""))
        assertEquals("zipped", local("finfile://usr/out/in/a.txt").readText())
        // Resolved against out, ../escape.txt would land at usr/escape.txt, and it must not exist
        // there.
        assertFalse(local("finfile://usr/escape.txt").exists())
        // Each requested entry is answered under its own path key: a readable one with a url, a
        // missing one with its own errMsg.
        val entries = call("readZipEntry", """{"filePath":"finfile://usr/p.zip","entries":[{"path":"in/a.txt","position":1,"length":3},{"path":"nope"}]}""")
            .getJSONObject("entries")
        // the entry's URL, fetched through the service web view, gives those bytes of the entry
        val service = applet.finAppletContainer.appService!!.getChildAt(0) as WebView
        val served = shadowOf(service).webViewClient.shouldInterceptRequest(service, entries.getJSONObject("in/a.txt").getString("url"))
        // Position 1 and length 3 of zipped give ipp.
        assertEquals("ipp", served!!.data.reader().readText())
        assertEquals("readZipEntry:fail no such file or directory, open nope", entries.getJSONObject("nope").getString("errMsg"))
    }

    @Test
    fun pathsOutsideTheUserFolderAreRefused() {
        // Each path outside usr is refused, whether it is a store_ path, a ../ climb out of usr or
        // a plain absolute path, and the message repeats the path as given.
        assertEquals("writeFile:fail permission denied, open finfile://store_x", errMsg("writeFile", """{"filePath":"finfile://store_x","data":"x"}"""))
        assertEquals("appendFile:fail permission denied, open finfile://usr/../store/x",
            errMsg("appendFile", """{"filePath":"finfile://usr/../store/x","data":"x"}"""))
        // mkdir's refusal carries no detail.
        assertEquals("mkdir:fail", errMsg("mkdir", """{"dirPath":"finfile://usr/../../other","recursive":true}"""))
        assertEquals("readFile:fail permission denied, open /etc/hosts", errMsg("readFile", """{"filePath":"/etc/hosts"}"""))
        assertEquals("copyFile:fail permission denied, copyFile finfile://usr/a -> finfile://tmp_b",
            errMsg("copyFile", """{"srcPath":"finfile://usr/a","destPath":"finfile://tmp_b"}"""))
        assertEquals("rename:fail permission denied, rename finfile://usr/a -> /tmp/b",
            errMsg("rename", """{"oldPath":"finfile://usr/a","newPath":"/tmp/b"}"""))
        // open reports the absolute path as missing rather than denied.
        assertEquals("open:fail no such file or directory, open /etc/hosts", errMsg("open", """{"filePath":"/etc/hosts"}"""))
    }

    @Test
    fun descriptorsReadWriteAndResize() {
        // w+ opens the file for reading and writing, creating it; fd is a string handle passed
        // back in later calls.
        val fd = call("open", """{"filePath":"finfile://usr/fd.bin","flag":"w+"}""").getString("fd")
        assertEquals(5, call("write", """{"fd":"$fd","data":"hello","encoding":"utf8"}""").getInt("bytesWritten"))
        assertEquals(5, call("fstat", """{"fd":"$fd"}""").getJSONObject("stats").getInt("size"))
        // The bytes come back base64-encoded with no line breaks.
        val read = call("read", """{"fd":"$fd","arrayBufferLength":5,"length":5,"position":0}""")
        assertEquals(5, read.getInt("bytesRead"))
        assertEquals("hello", String(Base64.decode(read.getString("base64"), Base64.NO_WRAP)))
        assertEquals("ftruncate:ok", errMsg("ftruncate", """{"fd":"$fd","length":2}"""))
        assertEquals(2, call("stat", """{"path":"finfile://usr/fd.bin"}""").getJSONObject("stats").getInt("size"))
        assertEquals("close:ok", errMsg("close", """{"fd":"$fd"}"""))
        // Closing twice fails, because the descriptor is gone after the first close.
        assertEquals("close:fail bad file descriptor", errMsg("close", """{"fd":"$fd"}"""))
        assertEquals("truncate:ok", errMsg("truncate", """{"filePath":"finfile://usr/fd.bin","length":0}"""))
        // The wx flag refuses a file that already exists.
        assertEquals("open:fail file already exists, open \"finfile://usr/fd.bin\"",
            errMsg("open", """{"filePath":"finfile://usr/fd.bin","flag":"wx"}"""))

        // The sync open returns its descriptor under data, and the sync answers below also nest
        // their results under data.
        val sfd = callSync(applet, "openSync", """{"filePath":"finfile://usr/fd.bin","flag":"a+"}""").getString("data")
        // a+ appends; the file was truncated to 0 just before, so the two hex bytes leave it
        // holding hi.
        assertEquals(2, callSync(applet, "writeSync", """{"fd":"$sfd","data":"6869","encoding":"hex"}""").getJSONObject("data").getInt("bytesWritten"))
        val data = callSync(applet, "readSync", """{"fd":"$sfd","arrayBufferLength":2,"length":2,"position":0}""").getJSONObject("data")
        assertEquals("hi", String(Base64.decode(data.getString("base64"), Base64.NO_WRAP)))
        assertEquals(2, callSync(applet, "fstatSync", """{"fd":"$sfd"}""").getJSONObject("data").getInt("size"))
        assertEquals("ftruncateSync:ok", callSync(applet, "ftruncateSync", """{"fd":"$sfd","length":1}""").getString("errMsg"))
        assertEquals(1, callSync(applet, "statSync", """{"path":"finfile://usr/fd.bin"}""").getJSONObject("data").getInt("size"))
        assertEquals("truncateSync:ok", callSync(applet, "truncateSync", """{"filePath":"finfile://usr/fd.bin","length":0}""").getString("errMsg"))
        assertEquals("closeSync:ok", callSync(applet, "closeSync", """{"fd":"$sfd"}""").getString("errMsg"))
        val rfd = call("open", """{"filePath":"finfile://usr/fd.bin","flag":"r"}""").getString("fd")
        // A descriptor opened with r refuses writes.
        assertEquals("write:fail operation not permitted, write", errMsg("write", """{"fd":"$rfd","data":"x","encoding":"utf8"}"""))
    }

    @Test
    fun chooseMessageFileHandsBackThePickedFile() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        // A count of 0 is refused before any picker opens.
        assertEquals("chooseMessageFile:fail invalid count", errMsg("chooseMessageFile", """{"count":0}"""))

        val picked = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.txt")
            .apply { parentFile!!.mkdirs(); writeText("picked") }
        // Invoked directly with id 900 because the answer comes only after the picker's result,
        // which answer(900) waits for.
        Harness.serviceBridge(applet).invoke("chooseMessageFile", """{"count":1,"type":"file"}""", "900")
        val request = shadowOf(applet).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("application/*", request.intent.type)
        shadowOf(applet).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val file = answer(900).getJSONArray("tempFiles").getJSONObject(0)
        val path = file.getString("path")
        // The picked file is copied to a tmp_ path that keeps its .txt extension; the size of 6 is
        // the length of picked.
        assertTrue(path, path.startsWith("finfile://tmp_") && path.endsWith(".txt"))
        assertEquals(6, file.getInt("size"))
        assertEquals("report.txt", file.getString("name"))
        assertEquals("file", file.getString("type"))

        assertEquals(Base64.encodeToString("picked".toByteArray(), Base64.NO_WRAP), call("fileToBase64", """{"url":"$path"}""").getString("data"))
        // A file: URL pointing at the picked file reads as well.
        assertEquals(Base64.encodeToString("picked".toByteArray(), Base64.NO_WRAP),
            call("fileToBase64", """{"url":"file:${picked.absolutePath}"}""").getString("data"))
        // A file: path reads a picked file, not one of the app's own.
        val own = File(app.cacheDir, "own.txt").apply { writeText("own") }
        // A file in the app's cache dir is refused with a bare fail.
        assertEquals("fail", errMsg("fileToBase64", """{"url":"file:${own.absolutePath}"}"""))

        // openDocument offers the tmp copy through a chooser that wraps a view intent, with a
        // content URI and the MIME type registered above for txt.
        assertEquals("openDocument:ok", errMsg("openDocument", """{"filePath":"$path","fileType":"txt"}"""))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", view.type)
        assertEquals("content", view.data!!.scheme)
    }

    /** The answer the SDK evaluates back into the service for the call [id]. */
    private fun answer(id: Int): JSONObject {
        val service = applet.finAppletContainer.appService!!
        var answer = ""
        assertTrue(Harness.idleUntil {
            // Looks at every service web view, not just the first, and keeps the first last-script
            // that holds this id's callback.
            answer = (0 until service.childCount).map { shadowOf(service.getChildAt(it) as WebView).lastEvaluatedJavascript.orEmpty() }
                .firstOrNull { it.contains("invokeCallbackHandler($id,") }.orEmpty()
            // assertTrue fails the test if idleUntil gives up without finding a match.
            answer.isNotEmpty()
        })
        return JSONObject(answer.substringAfter("invokeCallbackHandler($id,").removeSuffix(")"))
    }

    @Test
    fun filesPickedTogetherKeepTheirOwnContents() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        // Four files in the app's cache dir, each with different contents, so any mix-up between
        // them would show.
        val picked = (1..4).map { File(app.cacheDir, "f$it.txt").apply { writeText("file $it") } }
        Harness.serviceBridge(applet).invoke("chooseMessageFile", """{"count":4}""", "903")
        // The first URI seeds the clip and the other three are added after it, giving four items
        // in pick order.
        val clip = ClipData.newRawUri("", Uri.fromFile(picked[0])).apply { picked.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        shadowOf(applet).receiveResult(shadowOf(applet).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        val files = answer(903).getJSONArray("tempFiles")
        // Each result pairs its name with the contents of its own tmp copy, in pick order.
        assertEquals(picked.map { it.name to it.readText() },
            (0 until files.length()).map { files.getJSONObject(it).run { getString("name") to local(getString("path")).readText() } })
    }

    @Test
    fun chooseMessageFileWithoutStoragePermissionIsRefused() {
        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Issues the call, checks that both storage permissions were asked, answers both as denied
        // and returns the errMsg.
        fun refuse(id: Int): String {
            Harness.serviceBridge(applet).invoke("chooseMessageFile", """{"count":1}""", "$id")
            val asked = shadowOf(applet).lastRequestedPermission
            assertEquals(storage.toList(), asked.requestedPermissions.toList())
            // -1 is the denied grant result, given for each of the two permissions.
            applet.onRequestPermissionsResult(asked.requestCode, storage, intArrayOf(-1, -1))
            val service = applet.finAppletContainer.appService!!
            var answer = ""
            assertTrue(Harness.idleUntil {
                answer = shadowOf(service.getChildAt(0) as android.webkit.WebView).lastEvaluatedJavascript.orEmpty()
                answer.contains("invokeCallbackHandler($id,")
            })
            return JSONObject(answer.substringAfter("invokeCallbackHandler($id,").removeSuffix(")")).getString("errMsg")
        }
        // With the rationale flag on, the denial reads as a one-time refusal; with it off, the
        // permission reads as disabled for good.
        storage.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        assertTrue(refuse(901).startsWith("chooseMessageFile:fail system permission denied"))
        storage.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, false) }
        assertEquals("chooseMessageFile:fail system permission disabled", refuse(902))
    }
}
