/*
 * Builds a year, month and day tree of PickerItem nodes for a date range, and checks date strings
 * against three patterns. buildYears creates one node per year, fillMonths adds the months that
 * year allows, and fillDays adds the days of each month. Only the start year and month and the end
 * year and month are cut short by the range; every year and month between them is full. Each label
 * is the number followed by a localized suffix string. daysInMonth gives month lengths using the
 * Gregorian leap-year rule.
 */
package com.syvonix.lib.applet.picker

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateDataProvider {

    /**
     * Tried in order by validateDate, which returns on the first pattern that matches.
     */
    private val datePatterns = arrayListOf("yyyy", "yyyy-MM", "yyyy-MM-dd")

    // Returns value only if it round-trips exactly through one of the supported patterns.
    fun validateDate(value: String, defValue: String): String {
        for (pattern in datePatterns) {
            // A new formatter is made for each pattern and call, so no SimpleDateFormat instance
            // is shared between threads.
            val sdf = SimpleDateFormat(pattern, Locale.CHINA)
            try {
                val format: Date? = sdf.parse(value)
                // Parsing is lenient and may ignore trailing text, so a month of 13 or a month
                // written without its leading zero still parses. Formatting the result back and
                // requiring an exact match rejects both.
                if (format != null && sdf.format(format) == value) {
                    return value
                }
            } catch (e: Exception) {
            }
        }
        // Reached when no pattern matches, including empty input; unparseable values throw inside
        // the loop and are skipped.
        return defValue
    }

    /**
     * Returns one node per year from startYear to endYear inclusive; the list is empty when
     * startYear is greater than endYear.
     */
    fun buildYears(
        context: Context, startYear: Int, startMonth: Int, startDay: Int, endYear: Int, endMonth: Int, endDay: Int
    ): List<PickerItem> {
        val years = mutableListOf<PickerItem>()
        (startYear..endYear).forEach { year ->
            val pickerItem = PickerItem("$year${context.getString(R.string.fin_time_picker_year)}")
            fillMonths(context, year, pickerItem, startYear, startMonth, startDay, endYear, endMonth, endDay)
            years.add(pickerItem)
        }
        return years
    }

    private fun fillMonths(
        context: Context,
        year: Int,
        item: PickerItem,
        startYear: Int,
        startMonth: Int,
        startDay: Int,
        endYear: Int,
        endMonth: Int,
        endDay: Int
    ) {
        // For example, with startMonth 11 and endMonth 2 across two years, the first year gets
        // months 11 and 12 and the last year gets months 1 and 2. When the start and end years are
        // the same, the range is startMonth to endMonth.
        if (year == startYear) {
            (startMonth..(if (year == endYear) endMonth else 12)).forEach { month ->
                val pickerItem = PickerItem("$month${context.getString(R.string.fin_time_picker_month)}")
                fillDays(context, year, month, pickerItem, startYear, startMonth, startDay, endYear, endMonth, endDay)
                item.children.add(pickerItem)
            }
        } else if (year == endYear) {
            (1..endMonth).forEach { month ->
                val pickerItem = PickerItem("$month${context.getString(R.string.fin_time_picker_month)}")
                fillDays(context, year, month, pickerItem, startYear, startMonth, startDay, endYear, endMonth, endDay)
                item.children.add(pickerItem)
            }
        } else {
            (1..12).forEach { month ->
                val pickerItem = PickerItem("$month${context.getString(R.string.fin_time_picker_month)}")
                fillDays(context, year, month, pickerItem, startYear, startMonth, startDay, endYear, endMonth, endDay)
                item.children.add(pickerItem)
            }
        }
    }

    private fun fillDays(
        context: Context,
        year: Int,
        month: Int,
        item: PickerItem,
        startYear: Int,
        startMonth: Int,
        startDay: Int,
        endYear: Int,
        endMonth: Int,
        endDay: Int
    ) {
        // The first month starts at startDay and runs to endDay when it is also the last month,
        // otherwise to the month's length.
        if (year == startYear && month == startMonth) {
            val lastDay = if (year == endYear && month == endMonth) endDay else daysInMonth(year, month)
            (startDay..lastDay).forEach { day ->
                item.children.add(PickerItem("$day${context.getString(R.string.fin_time_picker_day)}"))
            }
        } else if (year == endYear && month == endMonth) {
            (1..endDay).forEach { day ->
                item.children.add(PickerItem("$day${context.getString(R.string.fin_time_picker_day)}"))
            }
        } else {
            (1..daysInMonth(year, month)).forEach { day ->
                item.children.add(PickerItem("$day${context.getString(R.string.fin_time_picker_day)}"))
            }
        }
    }

    private fun daysInMonth(year: Int, month: Int): Int {
        return when (month) {
            1, 3, 5, 7, 8, 10, 12 -> {
                31
            }
            2 -> {
                // 1900 is divisible by 100 but not 400, so February has 28 days; 2000 is divisible
                // by 400, so February has 29.
                if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
            }
            4, 6, 9, 11 -> {
                30
            }
            else -> {
                // A month outside 1 to 12 gives 0, so fillDays builds the empty range 1..0 and
                // adds no days.
                0
            }
        }
    }

    fun padZero(value: String): String {
        // Only a single-character value gets a zero: "7" becomes "07", while "12" and "" are
        // unchanged.
        return if (value.length == 1) "0$value" else value
    }
}
