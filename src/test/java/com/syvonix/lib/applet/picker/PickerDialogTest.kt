/*
 * Builds each picker dialog directly on a bare Robolectric activity and drives its wheels and
 * buttons on the test thread, checking what reaches the confirm and cancel callbacks. The helpers
 * chain show() onto construction, click a button and drain the main looper, and read wheel labels
 * through the wheel's own formatText. The date and time dialogs get their trees from the data
 * providers, and the region dialog gets the region JSON bundled in the assets. The multi-column
 * dialog gets plain item lists and has one column replaced later through updateLevelData.
 */
package com.syvonix.lib.applet.picker

import android.app.Activity
import android.os.Looper
import android.view.View
import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.widget.picker.model.LinkageLevelModel
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem
import com.syvonix.lib.applet.picker.dialog.BasePickerDialog
import com.syvonix.lib.applet.picker.dialog.DateTimePickerDialog
import com.syvonix.lib.applet.picker.dialog.TimePickerDialog
import com.syvonix.lib.applet.picker.dialog.LinkagePickerDialog
import com.syvonix.lib.applet.picker.dialog.MultiplePickerDialog
import com.syvonix.lib.applet.picker.dialog.SinglePickerDialog
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PickerDialogTest {

    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh activity that
     * setup() has taken through create, start and resume.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * One childless item for each text.
     */
    private fun items(vararg texts: String) = ArrayList(texts.map { PickerItem(it) })

    /**
     * Returns the receiver typed as its own subclass, so members such as updateLevelData stay
     * reachable after show().
     */
    private fun <D : BasePickerDialog> D.shown() = apply { show() }

    private fun BasePickerDialog.click(id: Int) {
        requireViewById<View>(id).performClick()
        // Anything the click posted to the main thread has run before the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val BasePickerDialog.lpv get() = requireViewById<LinkagePickerView>(R.id.lpv)

    /**
     * The labels exactly as the wheel displays them.
     */
    private fun WheelView.texts() = getData().map { formatText(it) }

    @Test
    fun singlePickerHandsBackTheTurnedIndexOrACancel() {
        var index: Int? = null
        var cancels = 0
        // The arguments are the items, the initial index 1, an empty title, the cancel callback
        // and the confirm callback. The empty title hides the title bar.
        val dialog = SinglePickerDialog(activity, items("a", "b", "c"), 1, "", { cancels++ }, { index = it }).shown()
        assertEquals(View.GONE, dialog.requireViewById<View>(R.id.llTitle).visibility)
        dialog.requireViewById<WheelView>(R.id.wv).setSelectedPosition(2)
        dialog.click(R.id.btnConfirm)
        // Turning the wheel to 2 and confirming hands back 2, and cancel is not called.
        assertEquals(2, index)
        assertEquals(0, cancels)

        index = null
        // Cancel counts once, and the confirm callback is never called.
        SinglePickerDialog(activity, items("a"), 0, "t", { cancels++ }, { index = it }).shown().click(R.id.btnCancel)
        assertEquals(1, cancels)
        assertNull(index)
    }

    @Test
    fun datePickerPreselectsByTextFollowsTheYearAndHandsBackPlainParts() {
        val years = DateDataProvider.buildYears(activity, 2020, 11, 20, 2021, 2, 10)
        var result: Triple<String, String, String>? = null
        // The preselection is given by label text. With "day" all three wheels show.
        val dialog = DateTimePickerDialog(activity, years, Triple("2021年", "2月", "10日"), "day", null, {}, { y, m, d ->
            result = Triple(y, m, d)
        }).shown()
        dialog.click(R.id.btnConfirm)
        // The confirmed parts come back without their unit suffixes.
        assertEquals(Triple("2021", "2", "10"), result)

        val again = DateTimePickerDialog(activity, years, Triple("2021年", "2月", "10日"), "month", null, {}, { y, m, d ->
            result = Triple(y, m, d)
        }).shown()
        // With "month" the day wheel is hidden.
        assertEquals(View.GONE, again.lpv.linkage3WheelView.visibility)
        assertEquals(View.VISIBLE, again.lpv.linkage2WheelView.visibility)
        // Turning the year back to 2020 brings its months and the days of its first month.
        again.lpv.linkage1WheelView.setSelectedPosition(0)
        assertEquals(listOf("11月", "12月"), again.lpv.linkage2WheelView.texts())
        assertEquals("20日", again.lpv.linkage3WheelView.texts().first())
        again.click(R.id.btnConfirm)
        // The day wheel is hidden, yet the callback still gets a third part: the first day of the
        // chosen month's range.
        assertEquals(Triple("2020", "11", "20"), result)
    }

    @Test
    fun timePickerHandsBackHourAndMinuteWithoutUnits() {
        var result: Pair<String, String>? = null
        var cancelled = false
        val hours = TimeDataProvider.buildHours(activity, 9, 30, 11, 15)
        // Preselects by label ("10时", "5分"). The time dialog uses only two wheels.
        val dialog = TimePickerDialog(activity, hours, Pair("10时", "5分"), "title", { cancelled = true }, { h, m ->
            result = Pair(h, m)
        }).shown()
        assertEquals(View.GONE, dialog.lpv.linkage3WheelView.visibility)
        dialog.click(R.id.btnConfirm)
        // Units are stripped here too: "10" and "5".
        assertEquals(Pair("10", "5"), result)
        // The first hour only offers its minutes from the range start.
        dialog.lpv.linkage1WheelView.setSelectedPosition(0)
        assertEquals("30分", dialog.lpv.linkage2WheelView.texts().first())
        // Null preselection, a null title and a null confirm callback are all accepted, and cancel
        // still reaches its callback.
        TimePickerDialog(activity, hours, Pair(null, null), null, { cancelled = true }, null).shown().click(R.id.btnCancel)
        assertEquals(true, cancelled)
    }

    @Test
    fun regionPickerLinksProvinceCityAndAreaOfTheBundledData() {
        val json = activity.assets.open("picker/fin_applet_region_json.txt").readBytes().toString(Charsets.UTF_8)
        // The anonymous TypeToken subclass keeps the generic list type for Gson.
        val regions = gSon.fromJson<MutableList<LinkageLevelModel>>(json, object : TypeToken<List<LinkageLevelModel>>() {}.type)
        val jiangsu = regions.indexOfFirst { it.text == "江苏省" }
        // The positions are looked up by label, so the test does not depend on the file's order.
        val suzhou = regions[jiangsu].children.indexOfFirst { it.text == "苏州市" }
        var result: List<Int>? = null
        // The initial selection is province index, city index and area index 1.
        val dialog = LinkagePickerDialog(activity, regions, Triple(jiangsu, suzhou, 1), null, {}, { p, c, a ->
            result = listOf(p, c, a)
        }).shown()
        assertEquals("苏州市", dialog.lpv.linkage2WheelView.texts()[dialog.lpv.linkage2WheelView.selectedPosition])
        assertEquals("虎丘区", dialog.lpv.linkage3WheelView.texts()[1])
        dialog.click(R.id.btnConfirm)
        // Confirm hands back the three indices, not the labels.
        assertEquals(listOf(jiangsu, suzhou, 1), result)
        // A new province resets its city and area wheels to its own first entries.
        dialog.lpv.linkage1WheelView.setSelectedPosition(0)
        // Province 0 has a single city, and the area wheel falls back to that city's entries.
        assertEquals(listOf("北京市"), dialog.lpv.linkage2WheelView.texts())
        assertEquals("东城区", dialog.lpv.linkage3WheelView.texts()[dialog.lpv.linkage3WheelView.selectedPosition])
    }

    @Test
    fun multiPickerReportsTurnedColumnsTakesUpdatesAndHandsBackEachIndex() {
        val changes = mutableListOf<Pair<Int, Int>>()
        var result: Any? = null
        val columns = arrayListOf(items("a", "b"), items("c", "d"), items("e", "f", "g"))
        // The arguments are the columns, the initial indices (1, 0, 2), a null title, a
        // column-change callback (column, index), cancel and confirm.
        val dialog = MultiplePickerDialog(activity, columns, Triple(1, 0, 2), null, { c, i -> changes.add(c to i) }, {}, {
            result = it
        }).shown()
        // The initial selection is not reported as a change.
        assertEquals(emptyList<Pair<Int, Int>>(), changes)
        dialog.lpv.linkage1WheelView.setSelectedPosition(0)
        // Turning column 0 to index 0 reports the pair (0, 0).
        assertEquals(listOf(0 to 0), changes)
        // The page's answer replaces one column without reporting it as turned.
        dialog.updateLevelData(1, 2, items("x", "y", "z"))
        assertEquals(listOf("x", "y", "z"), dialog.lpv.linkage2WheelView.texts())
        assertEquals(listOf(0 to 0), changes)
        dialog.click(R.id.btnConfirm)
        // Column 0 was turned to 0, column 1 was replaced and set to 2, and column 2 kept its
        // initial 2, giving [0,2,2] compared as JSON text.
        assertEquals(JSONArray(listOf(0, 2, 2)).toString(), result.toString())

        val two = MultiplePickerDialog(activity, arrayListOf(items("a"), items("b", "c")), Triple(0, 1, 0), null, null, {}, {
            result = it
        }).shown()
        // With two columns the third wheel is hidden, and the third initial index is not used.
        assertEquals(View.GONE, two.lpv.linkage3WheelView.visibility)
        two.click(R.id.btnConfirm)
        // The result holds only the two visible columns.
        assertEquals("[0,1]", result.toString())
    }
}
