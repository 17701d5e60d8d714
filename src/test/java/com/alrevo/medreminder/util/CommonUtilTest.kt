/*
 * Unit tests of extractDateAndTime, which names today, yesterday and the day before, and of the
 * zero padding in yearMonthDayToStr.
 */
package com.alrevo.medreminder.util

import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CommonUtilTest {
    /**
     * Formats the date a whole number of 24-hour periods before now, in the 年月日 form and the
     * default locale.
     */
    private fun daysAgo(days: Int): String =
        SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(Date(System.currentTimeMillis() - days * 86_400_000L))

    @Test
    fun notificationTimesNameTheRecentDays() {
        assertEquals(listOf("今天", "09:30"), extractDateAndTime("${daysAgo(0)} 09:30"))
        assertEquals(listOf("昨天", "09:30"), extractDateAndTime("${daysAgo(1)} 09:30"))
        assertEquals(listOf("前天", "09:30"), extractDateAndTime("${daysAgo(2)} 09:30"))
        // Older dates come back unchanged, alongside the time.
        assertEquals(listOf("2020年01月05日", "09:30"), extractDateAndTime("2020年01月05日 09:30"))
    }

    @Test
    fun datesAreZeroPadded() {
        assertEquals("2024-03-07", yearMonthDayToStr(2024, 3, 7))
        assertEquals("2024-11-23", yearMonthDayToStr(2024, 11, 23))
    }
}
