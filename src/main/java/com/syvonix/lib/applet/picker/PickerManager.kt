/*
 * Bridges picker API calls from a page to native Android dialogs: each method parses a JSON params
 * string, builds picker items (or a region tree), opens a dialog, and reports the outcome through
 * pageCore.invokeCallbackHandler as an ok, cancel or fail string tagged with the API name. The
 * multi-column picker keeps a weak reference to its open dialog, so updateMultiPickerView can
 * replace one column while it is showing. Column changes in that picker are pushed to the page as
 * onMultiPickerViewChange events through subscribeHandler. The reference is cleared on confirm or
 * cancel, so updates only take effect between showMultiPickerView and the dialog closing. Date and
 * time pickers get their item lists from DateDataProvider and TimeDataProvider, with fixed default
 * ranges.
 */
package com.syvonix.lib.applet.picker

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiCancelString
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.picker.dialog.DateTimePickerDialog
import com.syvonix.lib.applet.picker.dialog.TimePickerDialog
import com.syvonix.lib.applet.picker.dialog.LinkagePickerDialog
import com.syvonix.lib.applet.picker.dialog.MultiplePickerDialog
import com.syvonix.lib.applet.picker.dialog.SinglePickerDialog
import com.syvonix.lib.applet.modules.widget.picker.model.LinkageLevelModel
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem
import com.google.gson.reflect.TypeToken
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object PickerManager {

    /**
     * Links showMultiPickerView to updateMultiPickerView; being weak, it does not by itself keep
     * the dialog or its Context reachable from this singleton.
     */
    private var multiPickerDialogRef: WeakReference<MultiplePickerDialog>? = null

    /**
     * Each entry of "array" becomes a PickerItem through optString, so non-string entries are
     * turned into text; a missing "current" gives 0, and confirming reports the chosen position as
     * "index".
     */
    fun showPickerView(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        try {
            val jsonObj = JSONObject(params ?: "{}")
            // A missing "array" returns without any callback, while malformed JSON goes to the
            // catch and reports fail.
            val array = jsonObj.optJSONArray("array") ?: return
            val current = jsonObj.optInt("current")
            val pickerItems = ArrayList<PickerItem>().apply {
                for (i in 0 until array.length()) {
                    add(PickerItem(array.optString(i)))
                }
            }
            val headerText = jsonObj.optString("headerText")
            val dialog = SinglePickerDialog(context, pickerItems, current,
                headerText, {
                pageCore.invokeCallbackHandler(callbackId, apiCancelString("showPickerView"))
            }, { index ->
                val obj = apiOk("showPickerView")
                obj.put("index", index)
                pageCore.invokeCallbackHandler(callbackId, obj.toString())
            })
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallbackHandler(callbackId, apiFailString("showPickerView"))
        }
    }

    /**
     * "array" is a list of columns, each a list of strings, and a non-array column becomes an
     * empty column.
     */
    fun showMultiPickerView(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        try {
            val jsonObj = JSONObject(params ?: "{}")
            val array = jsonObj.optJSONArray("array") ?: return
            // Only the first three entries of "current" are used, and missing ones default to 0,
            // so [2] gives Triple(2, 0, 0).
            val current = jsonObj.optJSONArray("current") ?: return
            val values = ArrayList<ArrayList<PickerItem>>().apply {
                for (i in 0 until array.length()) {
                    val subArray = array.optJSONArray(i) ?: JSONArray()
                    val subList = ArrayList<PickerItem>()
                    for (j in 0 until subArray.length()) {
                        val sub = subArray.optString(j)
                        subList.add(PickerItem(sub))
                    }
                    add(subList)
                }
            }
            val currentIndex = Triple(current.optInt(0), current.optInt(1), current.optInt(2))
            val headerText = jsonObj.optString("headerText")
            // The reference is stored before show() so that change events and later updates can
            // reach this dialog; both the cancel and confirm handlers set it back to null.
            multiPickerDialogRef = WeakReference(
                MultiplePickerDialog(context, values, currentIndex, headerText,
                    { column, index ->
                        val obj = apiOk("onMultiPickerViewChange")
                        obj.put("column", column)
                        obj.put("current", index)
                        // Column changes go out as a page event rather than through callbackId,
                        // which is kept for the single final result.
                        pageCore.subscribeHandler("onMultiPickerViewChange", obj.toString())
                    }, {
                        multiPickerDialogRef = null
                        pageCore.invokeCallbackHandler(callbackId, apiCancelString("showMultiPickerView"))
                    }, { result ->
                        multiPickerDialogRef = null
                        val obj = apiOk("showMultiPickerView")
                        obj.put("current", result)
                        pageCore.invokeCallbackHandler(callbackId, obj.toString())
                    })
            )
            multiPickerDialogRef?.get()?.show()
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallbackHandler(callbackId, apiFailString("showMultiPickerView"))
        }
    }

    /**
     * Replaces the items of one column in the open multi-column picker; "column" and "current"
     * default to 0, and context is not used.
     */
    fun updateMultiPickerView(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        try {
            // If no multi-column dialog is open, or the reference has been cleared or collected,
            // this returns without calling back.
            val dialog = multiPickerDialogRef?.get() ?: return
            val jsonObj = JSONObject(params ?: "{}")
            val array = jsonObj.optJSONArray("array") ?: return
            val column = jsonObj.optInt("column")
            val current = jsonObj.optInt("current")
            val values = ArrayList<PickerItem>().apply {
                for (i in 0 until array.length()) {
                    add(PickerItem(array.optString(i)))
                }
            }
            dialog
                .updateLevelData(column, current, values)
            pageCore.invokeCallbackHandler(
                callbackId, apiOkString("updateMultiPickerView")
            )
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallbackHandler(callbackId, apiFailString("updateMultiPickerView"))
        }
    }

    /**
     * This method has no try/catch, so a JSON, asset or Gson exception reaches the caller and no
     * fail callback is sent.
     */
    fun showRegionPickerView(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        val jsonObj = JSONObject(params ?: "{}")
        val array = jsonObj.optJSONArray("array") ?: return
        val current = jsonObj.optJSONArray("current") ?: return
        // The bundled three-level region data is read from assets as UTF-8 on every call, and Gson
        // decodes it into a mutable list so that entries can be prepended.
        val jsonData = context.assets.open("picker/fin_applet_region_json.txt").use { it.readBytes() }.toString(Charsets.UTF_8)
        val type = object : TypeToken<List<LinkageLevelModel>>() {}.type
        val values = gSon.fromJson<MutableList<LinkageLevelModel>>(jsonData, type)
        // A value is taken only when the first column of "array" has more entries than the region
        // data has top-level entries; it is then that column's first string. With 34 top-level
        // entries, a first column of 35 strings yields its first string, while 34 or fewer yields
        // "" and nothing is prepended.
        val province = array.optJSONArray(0)
            ?.takeIf { it.length() > values.size }
            ?.let { array.optJSONArray(0)?.optString(0) } ?: ""
        // Put the requested value in front of every level of the region data
        if (province.isNotEmpty()) {
            // One leaf and one sub-group instance are shared at index 0 of every middle and lowest
            // list. cityItem is added to each top entry only after that entry's children are
            // looped over, so it does not get areaItem a second time. provinceItem is added after
            // the whole loop, so it is not changed by it.
            val provinceItem = LinkageLevelModel(province, arrayListOf())
            val cityItem = LinkageLevelModel.PickerSubGroupItem(province, arrayListOf())
            val areaItem = LinkageLevelModel.PickerSubGroupItem.PickerLeafItem(province)
            cityItem.children.add(areaItem)
            provinceItem.children.add(cityItem)
            values.forEach { provinceLevel ->
                provinceLevel.children.forEach { cityLevel ->
                    cityLevel.children.add(0, areaItem)
                }
                provinceLevel.children.add(0, cityItem)
            }
            values.add(0, provinceItem)
        }
        // Missing indices default to 0, and confirming sends the three reported values as the JSON
        // array "current".
        val currentIndex = Triple(current.optInt(0), current.optInt(1), current.optInt(2))
        val headerText = jsonObj.optString("headerText")
        LinkagePickerDialog(
            context, values, currentIndex, headerText,
            {
                pageCore.invokeCallbackHandler(callbackId, apiCancelString("showRegionPickerView"))
            }, { province, city, area ->
            val obj = apiOk("showRegionPickerView")
            obj.put("current", JSONArray().put(province).put(city).put(area))
            pageCore.invokeCallbackHandler(callbackId, obj.toString())
        }).show()
    }

    /**
     * The range defaults to 1900-01-01 through 2100-12-31, and "current" falls back to today's
     * date. A part that is not a number makes toInt throw, which is reported as fail.
     */
    fun showDatePickerView(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        try {
            val jsonObj = JSONObject(params ?: "{}")
            val range = jsonObj.optJSONObject("range")
            val start = range?.optString("start") ?: ""
            val end = range?.optString("end") ?: ""
            val current = jsonObj.optString("current") ?: ""
            val fields = jsonObj.optString("fields") ?: ""
            val headerText = jsonObj.optString("headerText")
            val values = ArrayList<PickerItem>()
            val startDates = DateDataProvider.validateDate(start, "1900-01-01").split("-")
            val endDates = DateDataProvider.validateDate(end, "2100-12-31").split("-")
            val currentDates = DateDataProvider.validateDate(current, SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())).split("-")
            values.addAll(
                DateDataProvider.buildYears(
                    context, startDates.getOrNull(0)?.toInt() ?: 1900, startDates.getOrNull(1)?.toInt() ?: 1,
                    startDates.getOrNull(2)?.toInt() ?: 1, endDates.getOrNull(0)?.toInt() ?: 2100,
                    endDates.getOrNull(1)?.toInt() ?: 12, endDates.getOrNull(2)?.toInt() ?: 31
                )
            )
            // toInt drops leading zeros, so "2024-03-05" gives "2024", "3" and "5", each followed
            // by its localized unit string, as the initial selection.
            val currentYear = "${currentDates.getOrNull(0)?.toInt() ?: 1900}${context.getString(R.string.fin_time_picker_year)}"
            val currentMonth = "${currentDates.getOrNull(1)?.toInt() ?: 1}${context.getString(R.string.fin_time_picker_month)}"
            val currentDay = "${currentDates.getOrNull(2)?.toInt() ?: 1}${context.getString(R.string.fin_time_picker_day)}"
            DateTimePickerDialog(context, values, Triple(currentYear, currentMonth, currentDay), fields, headerText,
                {
                    pageCore.invokeCallbackHandler(callbackId, apiCancelString("showDatePickerView"))
                },
                { year, month, day ->
                    val obj = apiOk("showDatePickerView")
                    // With fields "year" only the year is sent, with "month" year and month joined
                    // by "-", and any other value, including empty, sends all three parts; each
                    // part passes through padZero.
                    val result = when (fields) {
                        "year" -> DateDataProvider.padZero(year)
                        "month" -> "${DateDataProvider.padZero(year)}-${DateDataProvider.padZero(month)}"
                        else -> "${DateDataProvider.padZero(year)}-${DateDataProvider.padZero(month)}-${DateDataProvider.padZero(day)}"
                    }
                    obj.put("value", result)
                    pageCore.invokeCallbackHandler(callbackId, obj.toString())
                }).show()
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallbackHandler(callbackId, apiFailString("showDatePickerView"))
        }
    }

    /**
     * The range defaults to 00:00 through 23:59, and "current" defaults to 00:00.
     */
    fun showTimePickerView(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        try {
            val jsonObj = JSONObject(params ?: "{}")
            val range = jsonObj.optJSONObject("range")
            val start = range?.optString("start") ?: ""
            val end = range?.optString("end") ?: ""
            val current = jsonObj.optString("current") ?: ""
            val headerText = jsonObj.optString("headerText")
            val values = ArrayList<PickerItem>()
            // The parts are indexed directly, so a split with fewer than two parts throws and is
            // reported as fail.
            val startTimes = TimeDataProvider.validateTime(start, "00:00").split(":")
            val endTimes = TimeDataProvider.validateTime(end, "23:59").split(":")
            val currentTimes = TimeDataProvider.validateTime(current, "00:00").split(":")
            values.addAll(
                TimeDataProvider.buildHours(
                    context, startTimes[0].toInt(), startTimes[1].toInt(),
                    endTimes[0].toInt(), endTimes[1].toInt()
                )
            )
            // As with dates, toInt strips leading zeros, so "08:05" starts the picker at "8" and
            // "5" with the hour and minute unit strings appended.
            val dateSelectText = Pair(
                "${currentTimes[0].toInt()}${context.getString(R.string.fin_time_picker_hour)}",
                "${currentTimes[1].toInt()}${context.getString(R.string.fin_time_picker_minute)}"
            )
            TimePickerDialog(context, values, dateSelectText, headerText,
                {
                    pageCore.invokeCallbackHandler(callbackId, apiCancelString("showTimePickerView"))
                },
                { hour, minute ->
                    val obj = apiOk("showTimePickerView")
                    // The result is hour and minute, each passed through padZero and joined by a
                    // colon.
                    obj.put("value", "${TimeDataProvider.padZero(hour)}:${TimeDataProvider.padZero(minute)}")
                    pageCore.invokeCallbackHandler(callbackId, obj.toString())
                }).show()
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallbackHandler(callbackId, apiFailString("showTimePickerView"))
        }
    }

}
