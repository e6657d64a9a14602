/*
 * Builds an hour and minute tree of PickerItem nodes for a time window, and checks time strings
 * against a regex. Only the first hour starts at startMinute and only the last hour stops at
 * endMinute; every hour between them gets minutes 0 to 59.
 */
package com.syvonix.lib.applet.picker

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem
import java.util.regex.Pattern

object TimeDataProvider {

    // Accepts "H:m" / "HH:mm" with hours 0-23 and minutes 0-59.
    fun validateTime(value: String, defValue: String): String {
        // The leading digit is optional, so "07:5" passes, while "24:00" and "7:60" fail and
        // return defValue.
        val pattern = "^(([0-1]?[0-9])|([2][0-3])):([0-5]?[0-9])$"
        return if (!Pattern.compile(pattern).matcher(value).matches()) {
            defValue
        } else {
            value
        }
    }

    fun buildHours(
        context: Context,
        startHour: Int,
        startMinute: Int,
        endHour: Int,
        endMinute: Int
    ): List<PickerItem> {
        val hours = mutableListOf<PickerItem>()
        (startHour..endHour).forEach { hour ->
            val pickerItem = PickerItem("$hour${context.getString(R.string.fin_time_picker_hour)}")
            // When startHour equals endHour, that single hour gets only startMinute to endMinute.
            if (hour == startHour) {
                (startMinute..(if (hour == endHour) endMinute else 59)).forEach { minute ->
                    pickerItem.children
                        .add(PickerItem("$minute${context.getString(R.string.fin_time_picker_minute)}"))
                }
            } else if (hour == endHour) {
                (0..endMinute).forEach { minute ->
                    pickerItem.children
                        .add(PickerItem("$minute${context.getString(R.string.fin_time_picker_minute)}"))
                }
            } else {
                (0..59).forEach { minute ->
                    pickerItem.children
                        .add(PickerItem("$minute${context.getString(R.string.fin_time_picker_minute)}"))
                }
            }
            hours.add(pickerItem)
        }
        return hours
    }

    fun padZero(value: String): String {
        // "5" becomes "05"; longer values and "" are returned unchanged.
        return if (value.length == 1) "0$value" else value
    }
}
