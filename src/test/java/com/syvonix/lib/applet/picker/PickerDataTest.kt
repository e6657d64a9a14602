/*
 * Checks the data builders behind the date and time pickers. DateDataProvider.buildYears and
 * TimeDataProvider.buildHours turn a range into a tree of PickerItem levels whose labels carry
 * unit suffixes. The validate helpers return the input only when it is a valid date or time, and
 * otherwise return the default they are given. The builders receive the Robolectric application
 * context.
 */
package com.syvonix.lib.applet.picker

import org.robolectric.RuntimeEnvironment
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PickerDataTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Reduces a level to its labels so that it can be compared as a plain list.
     */
    private fun texts(items: List<PickerItem>) = items.map { it.text }

    @Test
    fun dateRangeTrimsMonthsAndDaysOnlyAtItsEnds() {
        // Months are 1-based. 2020-11-20 to 2021-02-10 gives two years, November and December of
        // 2020, and January and February of 2021.
        val years = DateDataProvider.buildYears(context, 2020, 11, 20, 2021, 2, 10)
        assertEquals(listOf("2020年", "2021年"), texts(years))
        assertEquals(listOf("11月", "12月"), texts(years[0].children))
        // Only the first month is cut at the start day, so November runs 20..30. December is an
        // inner month and keeps all 31 days.
        assertEquals((20..30).map { "${it}日" }, texts(years[0].children[0].children))
        assertEquals(31, years[0].children[1].children.size)
        assertEquals(listOf("1月", "2月"), texts(years[1].children))
        // The last month is cut at the end day: February 2021 keeps days 1..10.
        assertEquals((1..10).map { "${it}日" }, texts(years[1].children[1].children))
        // Start and end in one month: the days run between them.
        assertEquals(listOf("3日", "4日", "5日"), texts(DateDataProvider.buildYears(context, 2024, 2, 3, 2024, 2, 5)[0].children[0].children))
        // February follows the Gregorian leap rule.
        assertEquals(29, DateDataProvider.buildYears(context, 2000, 1, 1, 2000, 12, 31)[0].children[1].children.size)
        // 1900 is divisible by 100 but not by 400, so February has 28 days.
        assertEquals(28, DateDataProvider.buildYears(context, 1900, 1, 1, 1900, 12, 31)[0].children[1].children.size)
        // A start after the end gives no years at all.
        assertEquals(emptyList<String>(), texts(DateDataProvider.buildYears(context, 2021, 1, 1, 2020, 1, 1)))
    }

    @Test
    fun onlyDatesThatRoundTripAPatternAreKept() {
        // A year, a year and month, and a full date are all accepted as written.
        assertEquals("2024", DateDataProvider.validateDate("2024", "d"))
        assertEquals("2024-05", DateDataProvider.validateDate("2024-05", "d"))
        assertEquals("2024-05-20", DateDataProvider.validateDate("2024-05-20", "d"))
        // A month without its leading zero fails the round trip, as do 30 February and the empty
        // string. Each failure returns the default.
        assertEquals("d", DateDataProvider.validateDate("2024-5-20", "d"))
        assertEquals("d", DateDataProvider.validateDate("2024-02-30", "d"))
        assertEquals("d", DateDataProvider.validateDate("", "d"))
        // Pads a single digit to two and leaves two digits alone.
        assertEquals("05", DateDataProvider.padZero("5"))
        assertEquals("12", DateDataProvider.padZero("12"))
    }

    @Test
    fun timeRangeTrimsMinutesOfTheFirstAndLastHour() {
        // Unlike dates, times need no padding: "9:5" is kept as written.
        assertEquals("9:5", TimeDataProvider.validateTime("9:5", "d"))
        assertEquals("23:59", TimeDataProvider.validateTime("23:59", "d"))
        // The hour must lie in 0..23 and the minute in 0..59.
        assertEquals("d", TimeDataProvider.validateTime("24:00", "d"))
        assertEquals("d", TimeDataProvider.validateTime("12:60", "d"))
        // 9:30 to 11:15 gives the hours 9, 10 and 11. The first hour keeps minutes 30..59 (30
        // entries), the middle hour all 60, and the last hour 0..15 (16 entries).
        val hours = TimeDataProvider.buildHours(context, 9, 30, 11, 15)
        assertEquals(listOf("9时", "10时", "11时"), texts(hours))
        assertEquals((30..59).map { "${it}分" }, texts(hours[0].children))
        assertEquals(60, hours[1].children.size)
        assertEquals((0..15).map { "${it}分" }, texts(hours[2].children))
        // Within a single hour, the minutes run from the start to the end: 5..7.
        assertEquals(listOf("5分", "6分", "7分"), texts(TimeDataProvider.buildHours(context, 10, 5, 10, 7)[0].children))
    }
}
