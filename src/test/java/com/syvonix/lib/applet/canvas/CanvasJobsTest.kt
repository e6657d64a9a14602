/*
 * Drives the sample applet's canvas bridge from both sides and checks the results as pixels. Each
 * test starts the store server and the applet, and stops the store afterwards. The page's JS side
 * is played by invoking the web view's PageJSBridgeNative interface, and the service side by
 * Harness calls and the service bridge. Drawing steps are built as JSON by op, fill and rect and
 * sent through drawCanvas. Results are read back in one of two ways: by drawing a view into a
 * bitmap, or through getImageData, whose RGBA bytes imageData turns into colour ints.
 */
package com.syvonix.lib.applet.canvas

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.util.Base64
import android.view.View
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.FinWebView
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
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/** The sample applet's page and service draw on native canvases through the bridge; what they show, read back as pixels. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanvasJobsTest {

    private lateinit var store: StoreServer
    private lateinit var activity: FinAppHomeActivity

    @Before
    fun start() {
        store = Harness.startStore()
        activity = Harness.startApplet(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = store.stop()

    private val pageCore get() = activity.finAppletContainer.getPageManager()!!.currentPageInfo!!.currentPageCore

    /** The page's JS calls [event]: the last script the page is sent. */
    private fun page(event: String, params: String): String {
        (shadowOf(pageCore.pageWebView).getJavascriptInterface("PageJSBridgeNative") as FinWebView.JsInterface)
            .invoke(event, params, "7")
        // The condition never holds, so the whole limit passes, letting the bridge finish
        // answering before the last script is read.
        Harness.idleUntil(1) { false }
        return shadowOf(pageCore.pageWebView).lastEvaluatedJavascript
    }

    /**
     * Builds one action object, pasting data in raw so callers pass pieces that are already JSON;
     * for example, op("rect", "0,0,4,4") gives {"method":"rect","data":[0,0,4,4]}.
     */
    private fun op(method: String, data: String = "") = """{"method":"$method","data":[$data]}"""

    private fun fill(color: String, vararg path: String) =
        listOf(op("setFillStyle", "\"normal\",$color"), op("fillPath", path.joinToString(",")))

    private fun rect(x: Int, y: Int, w: Int, h: Int) = op("rect", "$x,$y,$w,$h")

    private fun draw(canvasId: String, actions: List<String>, reserve: Boolean = false) =
        Harness.call(activity, "drawCanvas", """{"canvasId":"$canvasId","reserve":$reserve,"actions":[${actions.joinToString(",")}]}""")

    /** A drawCanvasSync call as the service's JS thread makes it, waiting for the main thread. */
    private fun sync(canvasId: String, method: String, data: String): JSONObject {
        val bridge = Harness.serviceBridge(activity)
        val answer = AtomicReference<String>()
        // The call runs on its own thread because it waits for the main thread, which here is the
        // test's own thread; made inline, it would wait on itself.
        Thread { answer.set(bridge.invokeSync("drawCanvasSync", """{"canvasId":"$canvasId","method":"$method","data":$data}""")) }.start()
        assertTrue(Harness.idleUntil(10) { answer.get() != null })
        Harness.idleUntil(1) { false }
        return JSONObject(answer.get())
    }

    /** getImageData's pixels as colours, row by row. */
    private fun imageData(canvasId: String, x: Int, y: Int, w: Int, h: Int): Pair<JSONObject, IntArray> {
        val data = sync(canvasId, "getImageData", """{"x":$x,"y":$y,"width":$w,"height":$h}""").getJSONObject("data")
        val rgba = Base64.decode(data.getString("data"), Base64.NO_WRAP)
        // The bytes come in R, G, B, A order, and Color.argb takes alpha first. Each byte is
        // masked with 255 because Kotlin bytes are signed, so byte -1 becomes 255.
        return data to IntArray(rgba.size / 4) {
            val p = it * 4
            Color.argb(rgba[p + 3].toInt() and 255, rgba[p].toInt() and 255, rgba[p + 1].toInt() and 255, rgba[p + 2].toInt() and 255)
        }
    }

    private fun View.pixels(): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

    private fun assertColor(message: String, expected: Int, actual: Int, tolerance: Int = 40) {
        // Each of the four channels is compared separately and all must be within tolerance; an
        // expected alpha of 128 against an actual 127 passes at the default 40.
        val near = listOf(Color::alpha, Color::red, Color::green, Color::blue).all { Math.abs(it(expected) - it(actual)) <= tolerance }
        assertTrue("$message: expected ${Integer.toHexString(expected)}, was ${Integer.toHexString(actual)}", near)
    }

    private val red = "[255,0,0,255]"

    @Test
    fun thePageInsertsMovesAndRemovesACanvas() {
        // Placed at left 10 and top 20, 40 wide and 30 high, the canvas covers x 10 to 49 and y 20
        // to 49 of the page as these checks read it.
        assertTrue(page("insertCanvas", """{"canvasId":"c1","position":{"left":10,"top":20,"width":40,"height":30}}""").contains("insertCanvas:ok"))
        draw("c1", fill(red, rect(0, 0, 40, 30)))
        Harness.idleUntil(1) { false }
        var shown = pageCore.pixels()
        assertColor("inside", Color.RED, shown.getPixel(12, 22))
        // x 8 lies left of the canvas and x 52 right of it, so both stay clear.
        assertEquals(0, shown.getPixel(8, 22))
        assertEquals(0, shown.getPixel(52, 22))

        // Moved to left 60 and narrowed to 20 wide, the canvas now covers x 60 to 79, so 12 is
        // clear, 62 red and 82 past its edge.
        assertTrue(page("updateCanvas", """{"canvasId":"c1","position":{"left":60,"top":20,"width":20,"height":30}}""").contains("updateCanvas:ok"))
        shown = pageCore.pixels()
        assertEquals(0, shown.getPixel(12, 22))
        assertColor("moved", Color.RED, shown.getPixel(62, 22))
        assertEquals(0, shown.getPixel(82, 22))

        assertTrue(page("removeCanvas", """{"canvasId":"c1"}""").contains("removeCanvas:ok"))
        assertEquals(0, pageCore.pixels().getPixel(62, 22))
        assertEquals(null, pageCore.findViewWithTag<View>("c1"))
    }

    @Test
    fun drawCanvasPaintsPathsStylesTextImagesAndTransforms() {
        val image = File(activity.getAppConfig().getMiniAppUserDataPath(activity), "p.png")
        Bitmap.createBitmap(intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE), 2, 2, Bitmap.Config.ARGB_8888)
            .let { bitmap -> image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        page("insertCanvas", """{"canvasId":"c2","position":{"left":0,"top":0,"width":100,"height":120}}""")
        val actions = fill(red, rect(0, 0, 10, 10)) +
            fill("[0,255,0,255]", op("moveTo", "10,0"), op("lineTo", "30,0"), op("lineTo", "10,20"), op("closePath")) +
            fill("[0,0,255,255]", op("arc", "45,10,8,0,${2 * Math.PI}")) +
            listOf(op("setStrokeStyle", "\"normal\",[255,255,0,255]"), op("setLineWidth", "4"),
                op("strokePath", "${op("moveTo", "60,5")},${op("lineTo", "90,5")}")) +
            fill(red, op("moveTo", "0,40"), op("quadraticCurveTo", "10,20,20,40")) +
            fill(red, op("moveTo", "20,40"), op("bezierCurveTo", "20,20,40,20,40,40")) +
            fill(red, op("moveTo", "40,40"), op("arcTo", "60,40,60,60,10"), op("lineTo", "60,60"), op("lineTo", "40,60")) +
            listOf(op("setFillStyle", "\"linear\",[0,60,20,60],[[0,[255,0,0,255]],[1,[0,0,255,255]]]"), op("fillPath", rect(0, 60, 20, 10)),
                op("setFillStyle", "\"radial\",[30,65,4],[[0,[0,255,0,255]],[0.5,[0,255,0,255]],[1,[0,0,0,255]]]"), op("fillPath", rect(24, 60, 12, 10)),
                op("setFillStyle", "\"pattern\",\"finfile://usr/p.png\",\"repeat\""), op("fillPath", rect(40, 60, 10, 10)),
                op("drawImage", "\"finfile://usr/p.png\",50,60,20,20")) +
            // shadow, then none; global alpha; a hole cut with destination-out
            listOf(op("setShadow", "4,4,1,[0,0,0,255]")) + fill(red, rect(72, 60, 8, 8)) + op("setShadow", "0,0,0,[0,0,0,0]") +
            op("setGlobalAlpha", "128") + fill("[0,0,255,255]", rect(90, 40, 10, 10)) + op("setGlobalAlpha", "255") +
            fill(red, rect(80, 40, 10, 10)) + op("setGlobalCompositeOperation", "\"destination-out\"") +
            fill(red, rect(84, 44, 2, 2)) + op("setGlobalCompositeOperation", "\"source-over\"") +
            // an unknown composite name draws over, as source-over does
            op("setGlobalCompositeOperation", "\"unknown\"") + fill("[0,0,255,128]", rect(88, 48, 2, 2)) +
            op("setFillStyle", "\"normal\",$red") +
            // save and restore the fill; clip; translate, scale, rotate, setTransform and transform
            listOf(op("save"), op("setFillStyle", "\"normal\",[0,0,255,255]"), op("restore")) + op("fillPath", rect(0, 80, 5, 5)) +
            listOf(op("save"), op("clip", rect(12, 82, 4, 4))) + fill(red, rect(10, 80, 10, 10)) + op("restore") +
            listOf(op("save"), op("translate", "20,80"), op("scale", "1,2")) + fill(red, rect(0, 0, 4, 4)) + op("restore") +
            listOf(op("save"), op("translate", "35,80"), op("rotate", "1.5708")) + fill(red, rect(0, 0, 8, 2)) + op("restore") +
            listOf(op("setTransform", "1,0,0,1,40,80")) + fill(red, rect(0, 0, 3, 3)) +
            listOf(op("transform", "1,0,0,1,5,0")) + fill(red, rect(0, 0, 3, 3)) + op("setTransform", "1,0,0,1,0,0") +
            // text
            listOf(op("setFont", "\"bold 16px sans-serif\""), op("setTextBaseline", "\"top\""), op("setTextAlign", "\"left\""),
                op("setFillStyle", "\"normal\",[0,0,0,255]"), op("fillText", "\"WWW\",0,100"),
                op("setStrokeStyle", "\"normal\",[0,0,0,255]"), op("setLineWidth", "1"), op("strokeText", "\"WWW\",50,100"))
        assertEquals("drawCanvas:ok", draw("c2", actions).getString("errMsg"))
        // The pattern and the image fill in after drawCanvas answers, so the wait below runs until
        // both are visible: green at (41, 60) and any coverage at (51, 61).
        val canvas = pageCore.findViewWithTag<View>("c2")
        // the image and the pattern load on other threads, then draw
        Harness.idleUntil(5) { canvas.pixels().let { it.getPixel(41, 60) == Color.GREEN && Color.alpha(it.getPixel(51, 61)) > 0 } }
        val shown = canvas.pixels()
        // Some worked points. The linear gradient runs from red at x 0 to blue at x 20. (35, 69)
        // lies outside the radial's radius of 4 around (30, 65), so it takes the last stop, black.
        // The pattern repeats from (40, 60), so (43, 61) maps to source (1, 1), white. A shadow
        // offset by 4, 4 reaches (81, 66). Blue at alpha 128 over red gives about (127, 0, 128).
        val expected = mapOf(
            "fill" to (5 to 5) to Color.RED, "triangle" to (12 to 2) to Color.GREEN, "outside triangle" to (28 to 18) to 0,
            "arc" to (45 to 10) to Color.BLUE, "outside arc" to (38 to 3) to 0,
            "stroke" to (75 to 5) to Color.YELLOW, "beside stroke" to (75 to 9) to 0,
            "quadratic" to (10 to 35) to Color.RED, "above quadratic" to (10 to 27) to 0,
            "bezier" to (30 to 35) to Color.RED, "above bezier" to (30 to 24) to 0,
            "arcTo" to (50 to 50) to Color.RED, "arcTo corner" to (59 to 41) to 0,
            "linear start" to (0 to 65) to Color.RED, "linear end" to (19 to 65) to Color.BLUE,
            "radial centre" to (30 to 65) to Color.GREEN, "radial edge" to (35 to 69) to Color.BLACK,
            "pattern" to (40 to 60) to Color.RED, "pattern next" to (41 to 60) to Color.GREEN, "pattern repeat" to (43 to 61) to Color.WHITE,
            "image" to (51 to 61) to Color.RED, "image end" to (68 to 78) to Color.WHITE,
            "shadowed" to (73 to 61) to Color.RED, "shadow" to (81 to 66) to Color.BLACK,
            "alpha" to (95 to 45) to Color.argb(128, 0, 0, 255), "composite kept" to (81 to 41) to Color.RED, "composite hole" to (85 to 45) to 0,
            "unknown composite" to (88 to 48) to Color.rgb(127, 0, 128),
            "restored fill" to (2 to 82) to Color.RED, "clipped in" to (13 to 83) to Color.RED, "clipped out" to (11 to 81) to 0,
            "scaled y" to (22 to 87) to Color.RED, "beyond scale" to (22 to 89) to 0, "scaled x" to (25 to 81) to 0,
            "rotated" to (34 to 86) to Color.RED, "not rotated" to (38 to 81) to 0,
            "setTransform" to (41 to 81) to Color.RED, "transform" to (46 to 81) to Color.RED, "between" to (44 to 84) to 0
        )
        // Translating by 20, 80 and scaling by 1, 2 makes the 4 x 4 rect cover y 80 to 87, so (22,
        // 89) is clear. A quarter turn at (35, 80) turns the 8 x 2 rect into roughly x 33 to 35
        // and y 80 to 88, which takes in (34, 86).
        expected.forEach { (point, color) -> assertColor(point.first, color, shown.getPixel(point.second.first, point.second.second)) }
        // Columns 0 to 44 are counted when any pixel in rows 100 to 117, where the top-baseline 16
        // px text lies, is painted; more than 20 such columns shows the filled WWW spans much of
        // that width.
        val text = (0 until 45).count { x -> (100 until 118).any { y -> shown.getPixel(x, y) != 0 } }
        assertTrue("filled text $text", text > 20)
        assertTrue("stroked text", (50 until 95).any { x -> (100 until 118).any { y -> shown.getPixel(x, y) != 0 } })

        val one = sync("c2", "measureText", """{"text":"W"}""").getJSONObject("data").getDouble("width")
        val three = sync("c2", "measureText", """{"text":"WWW"}""").getJSONObject("data").getDouble("width")
        assertTrue("$one $three", one > 8 && Math.abs(three - 3 * one) < 1)
    }

    @Test
    fun imageDataGoesOutAndComesBackAndTheCanvasGoesToATempFile() {
        // 40 x 20 pixels drawn as 20 x 10: two pixels a canvas unit
        page("insertCanvas", """{"canvasId":"c3","position":{"left":0,"top":0,"width":40,"height":20}}""")
        // setSize makes the drawing 20 x 10 units on the 40 x 20 px canvas, with red over units 0
        // to 9 and blue over 10 to 19.
        draw("c3", listOf(op("setSize", "20,10")) + fill(red, rect(0, 0, 10, 10)) + fill("[0,0,255,255]", rect(10, 0, 10, 10)))
        // getImageData works in units, so x 8 to 11 reads red at 8 and 9 and blue at 10 and 11.
        val (size, pixels) = imageData("c3", 8, 2, 4, 2)
        assertEquals(4, size.getInt("width"))
        assertEquals(listOf(Color.RED, Color.RED, Color.BLUE, Color.BLUE), pixels.take(4))
        // clamped to the canvas: 20 - 15 = 5 wide
        assertEquals(5, imageData("c3", 15, 0, 50, 10).first.getInt("width"))

        // four blue pixels put at (1, 1) from their dirty rectangle's origin (2, 0) in a 4 x 2 image
        val rgba = Base64.encodeToString(ByteArray(32) { if (it % 4 >= 2) -1 else 0 }, Base64.NO_WRAP)
        // The 32 bytes are 4 x 2 pixels; bytes 2 and 3 of each pixel are -1, that is 255, so every
        // pixel is opaque blue.
        assertEquals("drawCanvasSync:ok", sync("c3", "putImageData",
            """{"imgData":{"width":4,"height":2,"data":"$rgba"},"x":1,"y":1,"dirtyX":2,"dirtyY":0,"dirtyWidth":2,"dirtyHeight":2}""").getString("errMsg"))
        // The dirty area lands at x 1 + 2 to 1 + 3 and y 1 + 0 to 1 + 1, that is x 3 to 4 on rows
        // 1 and 2; row 3 is left red.
        val put = imageData("c3", 0, 0, 6, 4).second
        assertEquals(listOf(Color.RED, Color.BLUE, Color.BLUE, Color.RED), (2 until 6).map { put[1 * 6 + it] })
        assertEquals(listOf(Color.RED, Color.BLUE, Color.BLUE, Color.RED), (2 until 6).map { put[2 * 6 + it] })
        assertEquals(Color.RED, put[3 * 6 + 3])

        // from x = 5 to the canvas's right edge, in pixels
        val answer = Harness.call(activity, "invokeCanvasApi", """{"method":"canvasToTempFilePath","canvasId":"c3","x":5,"fileType":"png"}""")
        assertEquals("invokeCanvasApi:ok", answer.getString("errMsg"))
        val saved = BitmapFactory.decodeFile(activity.getAppConfig().getFinFileAbsolutePath(activity, answer.getString("tempFilePath")))
        // x 5 units is 10 px at two pixels per unit, which leaves 30 of the 40 px. The red and
        // blue border at unit 10, which is px 20, falls at x 10 of the saved file.
        assertEquals(30 to 20, saved.width to saved.height)
        assertEquals(Color.RED, saved.getPixel(9, 10))
        assertEquals(Color.BLUE, saved.getPixel(11, 10))
    }

    @Test
    fun anOffscreenCanvasIsDrawnOnAndMadeAgain() {
        // Creating the same id twice, the second time in green, checks that drawing and reading
        // reach the remade canvas at its full 30 px width.
        repeat(2) { round ->
            val color = if (round == 0) Color.RED else Color.GREEN
            Harness.serviceBridge(activity).invoke("invokeCanvasApi", """{"method":"createOffscreenCanvas","canvasId":"off","width":30,"height":20}""", "1")
            Harness.idleUntil(1) { false }
            draw("off", fill("[${Color.red(color)},${Color.green(color)},0,255]", rect(0, 0, 10, 20)))
            val (size, pixels) = imageData("off", 0, 0, 30, 20)
            assertEquals(30, size.getInt("width"))
            assertEquals(color, pixels[5 * 30 + 5])
            assertEquals(0, pixels[5 * 30 + 15])
        }
    }

    @Test
    fun reservedStepsAddToTheDrawingAndWhatCannotRunIsSkippedOrRefused() {
        page("insertCanvas", """{"canvasId":"c4","position":{"left":0,"top":0,"width":20,"height":10}}""")
        draw("c4", fill(red, rect(0, 0, 10, 10)))
        // kept: the earlier steps stay under the reserved ones; an unknown method and a restore without save are passed over
        draw("c4", listOf(op("restore"), op("noSuchMethod", "1")) + fill("[0,0,255,255]", rect(10, 0, 10, 10)), reserve = true)
        // (9, 5) is red kept from the first draw and (10, 5) is the reserved blue; the skipped
        // steps change neither.
        assertEquals(listOf(Color.RED, Color.BLUE), imageData("c4", 9, 5, 2, 1).second.toList())
        // not kept: the new steps take the place of the earlier ones
        draw("c4", fill("[0,255,0,255]", rect(0, 0, 5, 10)))
        // Green covers only x 0 to 4. x 5 and 6, which were red before, now read 0 because the
        // earlier drawing was dropped.
        assertEquals(listOf(Color.GREEN, 0, 0), imageData("c4", 4, 5, 3, 1).second.toList())

        assertEquals("drawCanvasSync:fail getImageData - No width or height", sync("c4", "getImageData", """{"x":0}""").getString("errMsg"))
        Harness.serviceBridge(activity).invoke("invokeCanvasApi", """{"method":"createOffscreenCanvas","canvasId":"off","width":4,"height":4}""", "1")
        // Exporting an offscreen canvas and exporting an unknown id both come back as fail answers
        // with their own messages.
        val export = Harness.call(activity, "invokeCanvasApi", """{"method":"canvasToTempFilePath","canvasId":"off"}""")
        assertEquals("invokeCanvasApi:fail Offscreen canvas do not support this function.", export.getString("errMsg"))
        val missing = Harness.call(activity, "invokeCanvasApi", """{"method":"canvasToTempFilePath","canvasId":"none"}""")
        assertEquals("invokeCanvasApi:fail canvasToTempFilePath - canvas not found", missing.getString("errMsg"))
    }
}
