/*
 * Plays the sample applet's page calling native cover views through the web view's
 * PageJSBridgeNative interface, then checks the views placed in the page, where they sit and what
 * the page is told back. Each test starts the store server and the applet and stops the store
 * after. call sends one event and returns the last script the page evaluated, which is also where
 * tap events arrive. Covers are found by their viewId used as a Long tag.
 */
package com.syvonix.lib.applet.cover

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.display.dp2pixels
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The sample applet's page puts covers over its web view through its bridge, and hears their taps. */
@RunWith(RobolectricTestRunner::class)
class CoverJobsTest {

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

    private val pageJs get() = shadowOf(pageCore.pageWebView).lastEvaluatedJavascript

    /** The page's JS calls the bridge: what the page is answered. */
    private fun call(event: String, params: String): String {
        (shadowOf(pageCore.pageWebView).getJavascriptInterface("PageJSBridgeNative") as FinWebView.JsInterface).invoke(event, params, "9")
        // The condition never holds, so the whole limit passes before the page's script is read.
        Harness.idleUntil(1) { false }
        return pageJs
    }

    /**
     * findViewWithTag compares tags with equals, so the id must be passed as a Long to match.
     */
    private fun cover(id: Long): View? = pageCore.findViewWithTag(id)

    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        // The down and up share one down time, with the up 50 ms later, at (5, 5) in the view's
        // own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    @Test
    fun aTextCoverIsPlacedUpdatedTappedAndRemoved() {
        val style = """"style":{"bgColor":"#ff0000","opacity":0.5}"""
        assertTrue(call("insertTextView", """{"viewId":1,"position":{"width":100,"height":40,"left":10,"top":20},$style,"label":{"content":"hello","color":"#00ff00","fontSize":14}}""")
            .contains("insertTextView:ok"))
        val text = cover(1)!!
        val label = (text as ViewGroup).getChildAt(0) as TextView
        assertEquals("hello" to Color.GREEN, label.text.toString() to label.currentTextColor)
        // The style's opacity of 0.5 becomes the cover's alpha, while the label's text and colour
        // go to the TextView it holds.
        assertEquals(0.5f, text.alpha)
        val density = activity.resources.displayMetrics.density
        // left is given in dp: the margin is 10 times the density, truncated to an int.
        assertEquals((10 * density).toInt(), (text.layoutParams as ViewGroup.MarginLayoutParams).leftMargin)

        tap(text)
        // A tap is answered with a custom_event_onCoverTap script that carries the cover's viewId.
        assertTrue(pageJs, pageJs.contains("custom_event_onCoverTap',{\"viewId\":1}"))
        // An update changes only what it names, here the label text and the left margin, now from
        // 30.
        call("updateTextView", """{"viewId":1,"label":{"content":"bye"},"position":{"width":100,"height":40,"left":30,"top":20}}""")
        assertEquals("bye", label.text.toString())
        assertEquals((30 * density).toInt(), (text.layoutParams as ViewGroup.MarginLayoutParams).leftMargin)
        assertTrue(call("removeTextView", """{"viewId":1}""").contains("removeTextView:ok"))
        assertNull(cover(1))
        // Once removed, the id is unknown, so an update fails.
        assertTrue(call("updateTextView", """{"viewId":1}""").contains("updateTextView:fail"))
    }

    @Test
    fun aCoverInAKeyboardAccessoryShowsAboveItsInputsKeyboardAndGoesWithIt() {
        call("insertKeyboardAccessory", """{"inputId":8,"id":"a","style":{"height":40}}""")
        call("insertTextView", """{"viewId":5,"inKeyboardAccessory":true,"inputId":8,"position":{"width":60,"height":30,"left":10,"top":5},"label":{"content":"send"}}""")
        call("showKeyboard", """{"inputId":8,"defaultValue":"","style":{"width":200,"height":40,"top":100,"left":0,"fontSize":16,"color":"#000000"}}""")
        // Reports a 600 px keyboard so the accessory strip has somewhere to show.
        pageCore.keyboardHeightProvider.updateKeyboardHeight(600, true)
        val text = cover(5)!!
        assertEquals(pageCore.getKeyboardAccessoryItem(8), text.parent)
        // The wait lasts until the cover is both shown and laid out with a height.
        assertTrue(Harness.idleUntil { text.isShown && text.height > 0 })
        // the strip sits on the keyboard, 600 px above the page's bottom, and the cover 5 dp into it
        val top = { view: View -> IntArray(2).also { view.getLocationInWindow(it) }[1] }
        val strip = text.parent as View
        // The strip's bottom equals the page's bottom minus the keyboard height.
        assertEquals(top(pageCore) + pageCore.height - 600, top(strip) + strip.height)
        assertEquals(top(strip) + activity.dp2pixels(5), top(text))
        // A height of 0 means the keyboard is closed, which hides the strip and the cover inside
        // it.
        pageCore.keyboardHeightProvider.updateKeyboardHeight(0, true)
        assertFalse(text.isShown)
    }

    @Test
    fun anImageCoverShowsAPictureOrAGif() {
        val png = File(activity.cacheDir, "red.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        call("insertImageView", """{"viewId":2,"url":"${png.absolutePath}","position":{"width":40,"height":30,"left":0,"top":0}}""")
        // The drawable is re-read on each call because loading, and later the update, replace it.
        val image = { ((cover(2) as ViewGroup).getChildAt(0) as ImageView).drawable as BitmapDrawable? }
        // The image loads in the background, so the test waits for the drawable to appear.
        assertTrue(Harness.idleUntil(10) { image() != null })
        assertEquals(Color.RED, image()!!.bitmap.getPixel(1, 1))

        // a 2x1 GIF, one blue and one white pixel
        val gif = File(activity.cacheDir, "b.gif").apply {
            writeBytes(byteArrayOf(0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 2, 0, 1, 0, 0x80.toByte(), 0, 0,
                0, 0, 0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte(),
                0x2c, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x44, 0x0a, 0, 0x3b))
        }
        call("updateImageView", """{"viewId":2,"url":"${gif.absolutePath}"}""")
        // The PNG was 4 wide, so a width of 2 shows that the update's image has replaced it.
        assertTrue(Harness.idleUntil(10) { image()?.bitmap?.width == 2 })
        assertEquals(Color.BLUE, image()!!.bitmap.getPixel(0, 0))
    }

    @Test
    fun aScrollableCoverHoldsItsChildrenAndTheyGoWithIt() {
        call("insertScrollView", """{"viewId":3,"position":{"width":100,"height":50,"left":0,"top":0}}""")
        call("insertTextView", """{"viewId":4,"parentId":3,"position":{"width":100,"height":200,"left":0,"top":0},"label":{"content":"long"}}""")
        val scroll = cover(3) as CoverScrollView
        // A child named by parentId goes into the scroll view's contentView rather than into the
        // page.
        assertEquals(scroll.contentView, cover(4)!!.parent)
        // a tap on the child is the child's
        tap(scroll)
        // (5, 5) in the scroll view falls inside child 4, which spans its full width, so the event
        // names 4.
        assertTrue(pageJs, pageJs.contains("custom_event_onCoverTap',{\"viewId\":4}"))
        // Removing the parent also takes its child out of the page.
        call("removeScrollView", """{"viewId":3}""")
        assertNull(cover(3))
        assertNull(cover(4))
    }
}
