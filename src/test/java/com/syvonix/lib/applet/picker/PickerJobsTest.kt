/*
 * Drives the pickers end to end. Each test starts a store and the sample applet, then calls the
 * page web view's PageJSBridgeNative interface as page script would, with an event name, JSON
 * parameters and a callback id. The dialog shown is taken from ShadowDialog and a button is
 * tapped. The answer is read back from the last JavaScript the page web view evaluated, which must
 * be an invokeCallbackHandler call for the same id. Column changes of the multi picker arrive
 * instead as subscribeHandler calls, and updateMultiPickerView is answered only while a multi
 * picker is open.
 */
package com.syvonix.lib.applet.picker

import android.view.View
import com.syvonix.lib.applet.Harness
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.externallib.wheel.WheelView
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
import org.robolectric.shadows.ShadowDialog

/** The sample applet's page opens the pickers through its bridge; the choice or the cancel comes back to the page. */
@RunWith(RobolectricTestRunner::class)
class PickerJobsTest {

    private lateinit var store: StoreServer
    /**
     * Set in start for each test, after the store is up.
     */
    private lateinit var activity: FinAppHomeActivity

    @Before
    fun start() {
        store = Harness.startStore()
        activity = Harness.startApplet(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = store.stop()

    /**
     * Resolved on every read to the current page's web view. The !! assumes a page is loaded.
     */
    private val page get() = activity.finAppletContainer.getPageManager()!!.currentPageInfo!!.currentPageCore.pageWebView

    private val pageJs get() = shadowOf(page).lastEvaluatedJavascript

    /** The page's JS opens a picker: the dialog it shows. */
    private fun open(event: String, params: String): android.app.Dialog {
        (shadowOf(page).getJavascriptInterface("PageJSBridgeNative") as FinWebView.JsInterface).invoke(event, params, "9")
        // Lets the bridge call run on the main thread so that the dialog is showing before it is
        // fetched.
        Harness.idleUntil(1) { false }
        return ShadowDialog.getLatestDialog()
    }

    /** Taps a dialog button: what the page is answered. */
    private fun android.app.Dialog.tap(id: Int): JSONObject {
        requireViewById<View>(id).performClick()
        Harness.idleUntil(1) { false }
        // The reply must be a callback for id 9, the id that open always passes.
        assertTrue(pageJs, pageJs.startsWith("FinChatJSBridge.invokeCallbackHandler(9,"))
        // Cuts the JSON out of "FinChatJSBridge.invokeCallbackHandler(9,{...})", leaving "{...}".
        return JSONObject(pageJs.substringAfter("(9,").removeSuffix(")"))
    }

    private val android.app.Dialog.lpv get() = requireViewById<LinkagePickerView>(R.id.lpv)

    @Test
    fun eachPickerHandsThePageItsChoiceOrItsCancel() {
        val single = open("showPickerView", """{"array":["a","b","c"],"current":1}""")
        single.requireViewById<WheelView>(R.id.wv).setSelectedPosition(2)
        // The single picker answers with the chosen index.
        assertEquals("""{"errMsg":"showPickerView:ok","index":2}""", single.tap(R.id.btnConfirm).toString())

        // The closing brace is left off, so each call can append either "}" or further fields.
        val date = """{"range":{"start":"2020-11-20","end":"2021-02-10"},"current":"2021-02-03""""
        // The page gets the value as yyyy-MM-dd with zero padding.
        assertEquals("2021-02-03", open("showDatePickerView", "$date}").tap(R.id.btnConfirm).getString("value"))
        val month = open("showDatePickerView", """$date,"fields":"month"}""")
        month.lpv.linkage1WheelView.setSelectedPosition(0)
        // The year is turned back to 2020, whose first month in range is November, so the page
        // gets "2020-11".
        assertEquals("2020-11", month.tap(R.id.btnConfirm).getString("value"))

        val time = open("showTimePickerView", """{"range":{"start":"09:30","end":"11:15"},"current":"10:05"}""")
        // The page gets "10:05", zero-padded, although the dialog itself hands back "10" and "5".
        assertEquals("""{"errMsg":"showTimePickerView:ok","value":"10:05"}""", time.tap(R.id.btnConfirm).toString())
        // Even with empty parameters a dialog opens, and cancel answers with the ":cancel" suffix.
        assertEquals("showTimePickerView:cancel", open("showTimePickerView", "{}").tap(R.id.btnCancel).getString("errMsg"))

        val region = open("showRegionPickerView", """{"array":[["北京市"],["北京市"],["东城区"]],"current":[1,0,2]}""")
        // The wheel shows the bundled regions, not the labels passed in array: current [1,0,2]
        // selects province 1 of that data.
        assertEquals("天津市", region.lpv.linkage1WheelView.let { it.formatText(it.getData()[it.selectedPosition]) })
        // Confirm echoes the indices back.
        assertEquals("""{"errMsg":"showRegionPickerView:ok","current":[1,0,2]}""", region.tap(R.id.btnConfirm).toString())
        // Empty arrays still open a dialog that can be cancelled.
        assertEquals("showRegionPickerView:cancel", open("showRegionPickerView", """{"array":[],"current":[]}""").tap(R.id.btnCancel).getString("errMsg"))
    }

    @Test
    fun theMultiPickerTellsTurnedColumnsTakesThePagesNewColumnAndThenNoMore() {
        val multi = open("showMultiPickerView", """{"array":[["a","b"],["c","d"]],"current":[1,0]}""")
        multi.lpv.linkage1WheelView.setSelectedPosition(0)
        Harness.idleUntil(1) { false }
        // Turning a column tells the page the column and its new index.
        assertTrue(pageJs, pageJs.contains("subscribeHandler('onMultiPickerViewChange',{\"errMsg\":\"onMultiPickerViewChange:ok\",\"column\":0,\"current\":0}"))
        (shadowOf(page).getJavascriptInterface("PageJSBridgeNative") as FinWebView.JsInterface)
            .invoke("updateMultiPickerView", """{"array":["x","y","z"],"column":1,"current":2}""", "10")
        Harness.idleUntil(1) { false }
        // The update is answered on its own callback id, 10.
        assertTrue(pageJs, pageJs.contains("(10,{\"errMsg\":\"updateMultiPickerView:ok\"}"))
        // Column 0 was turned to 0 and column 1 was replaced with current 2.
        assertEquals("""{"errMsg":"showMultiPickerView:ok","current":[0,2]}""", multi.tap(R.id.btnConfirm).toString())
        // The dialog is closed: a later update finds none and is not answered.
        (shadowOf(page).getJavascriptInterface("PageJSBridgeNative") as FinWebView.JsInterface)
            .invoke("updateMultiPickerView", """{"array":["q"],"column":1,"current":0}""", "11")
        Harness.idleUntil(1) { false }
        // Tested by the absence of any "(11," in the last evaluated script.
        assertTrue(pageJs, !pageJs.contains("(11,"))
    }
}
