/*
 * Tests the calendar tab and the screens it leads to against the stub server: dots on days with
 * records, the list of a day's records, monthly adherence percentages, day health values saved
 * field by field, and the diary with photo uploads. Records are added to the user in the stub
 * store before launch, and calendarTab opens the main screen and selects the calendar item. The
 * find helper gathers views of one type from a view tree.
 */
package com.alrevo.medreminder

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.alrevo.stubserver.DayHealth
import com.alrevo.stubserver.Record
import com.alrevo.stubserver.User
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import jp.co.recruit_mp.android.lightcalendarview.LightCalendarView
import jp.co.recruit_mp.android.lightcalendarview.MonthView
import jp.co.recruit_mp.android.lightcalendarview.accent.DotAccent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class CalendarTest {
    private val store get() = TestServer.server.store
    private val aspirin = JsonParser.parseString("""[{"medicine":"阿司匹林","dose":1.0,"unit":"粒"}]""").asJsonArray
    /**
     * 08:00 on the first of the current month; record keeps the hour and changes only the day.
     */
    private val thisMonth = LocalDateTime.now().withDayOfMonth(1).withHour(8).withMinute(0)

    private fun User.record(day: Int, offset: Int?, extra: Boolean = false) {
        // Regular records carry aspirin; extra records carry an empty medicine array, and the
        // offset may be null, the cases the dots and percentages tell apart.
        records += Record(store.nextId(), null, thisMonth.withDayOfMonth(day), offset, if (extra) JsonParser.parseString("[]").asJsonArray else aspirin)
    }

    private fun calendarTab(): Activity {
        val main = launchApp() as AppCompatActivity
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_calendar
        // Waits for the view with id content, then moves the clock a second so deferred work runs.
        waitFor { main.findViewById<View>(R.id.content).let { it != null } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { true }
        return main
    }

    private fun <T : View> ViewGroup.find(type: Class<T>): List<T> = (0 until childCount).map { getChildAt(it) }.flatMap {
        // Depth first; a matching view group is returned without looking inside it, so matches
        // nested in a match are not found.
        if (type.isInstance(it)) listOf(type.cast(it)!!) else if (it is ViewGroup) it.find(type) else emptyList()
    }

    @Test
    fun monthCalendarDotsTheDaysWithRecords() {
        val user = TestServer.loggedInUser()
        user.record(1, 0)
        user.record(1, null, extra = true)
        user.record(2, null)
        val main = calendarTab()
        val calendar = (main.window.decorView as ViewGroup).find(LightCalendarView::class.java).single()
        // Accents may sit on any month page, so the first page holding some is used.
        waitFor { calendar.find(MonthView::class.java).any { it.accents.isNotEmpty() } }
        val month = calendar.find(MonthView::class.java).first { it.accents.isNotEmpty() }
        // Each Date key becomes its day of month and each value its list of dot colours.
        val dots = month.accents.mapKeys { Calendar.getInstance().apply { time = it.key }.get(Calendar.DAY_OF_MONTH) }
            .mapValues { (_, accents) -> accents.map { (it as DotAccent).color } }
        // Day 1 gets two dots in insertion order, for the offset-0 record and then the extra one;
        // day 2 gets one, for its null-offset record.
        assertEquals(mapOf(1 to listOf(0xFF00C853.toInt(), 0xFFA0A0A0.toInt()), 2 to listOf(0xFFFA6A6A.toInt())), dots)
        // The calendar's earliest month must fall in 2017.
        assertEquals(2017, Calendar.getInstance().apply { time = calendar.monthFrom }.get(Calendar.YEAR))
    }

    @Test
    fun aDaysRecordsOrNone() {
        val user = TestServer.loggedInUser()
        user.record(LocalDateTime.now().dayOfMonth, 5)
        val main = calendarTab()
        main.tap("服药记录")
        val records = openStarted()
        // Today's record with offset 5 must appear in the list as five minutes late.
        waitFor { "延后5分钟服药" in visibleTexts(records.window.decorView) }
        user.records.clear()
        // With records cleared and a fresh server, a second launch must show the no-record dialog
        // instead of the list.
        TestServer.fresh()
        TestServer.loggedInUser()
        calendarTab().tap("服药记录")
        assertEquals("当天没有服药记录", latestDialogMessage())
    }

    @Test
    fun adherenceStatisticsInPercent() {
        val user = TestServer.loggedInUser()
        user.record(1, 0)
        user.record(2, 0)
        user.record(3, 10)
        user.record(4, null)
        // A record belonging to another user in the same month, for the comparison text checked
        // below.
        store.newUser("1", "别人").records += Record(store.nextId(), null, thisMonth, null, aspirin)
        HealthStatsActivity.start(plainActivity(), thisMonth.year, thisMonth.monthValue)
        val stats = openStarted()
        waitFor { "50%" in visibleTexts(stats.window.decorView) }
        val texts = visibleTexts(stats.window.decorView)
        // From offsets 0, 0, 10 and null over four records, the first four percentages on screen
        // must read 50, 25, 25 and 0 in that order.
        assertEquals(listOf("50%", "25%", "25%", "0%"), texts.filter { it.endsWith("%") }.take(4))
        assertTrue(texts.any { it.contains("击败了100%的用户") })
    }

    @Test
    fun dayHealthChangesAreMergedField_by_field() {
        val user = TestServer.loggedInUser()
        val main = calendarTab()
        main.tap("体温")
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edit_dialog_input).setText("36.5")
        // Temperature is entered through the input dialog and confirmed.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_dialog_input_done).performClick()
        waitFor { "36.5℃" in visibleTexts(main.window.decorView) }
        main.findViewById<View>(R.id.btn_mood_2).performClick()
        // Setting mood after temperature must keep both in the same single day entry.
        waitFor { user.health.values.single().fields["mood"] != null }
        assertEquals(36.5, (user.health.values.single().fields["temperature"] as Number).toDouble(), 0.01)
        val yesterday = LocalDate.now().minusDays(1)
        // Yesterday's health is placed on the server directly; selecting that date must load it.
        user.health[yesterday.toString()] = DayHealth().apply { fields["temperature"] = 37.2 }
        val calendar = (main.window.decorView as ViewGroup).find(LightCalendarView::class.java).single()
        calendar.setSelectedDate(Date.from(yesterday.atStartOfDay(ZoneId.systemDefault()).toInstant()))
        main.waitForText("37.2℃")
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_today
        // Leaving the tab and coming back must keep the selected day's value on screen.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_calendar
        settle()
        assertTrue("37.2℃" in main.texts())
    }

    @Test
    fun writeTheDiaryWithAPhoto() {
        val user = TestServer.loggedInUser()
        val main = calendarTab()
        main.tap("健康日记")
        val diary = openStarted()
        diary.tap("完成")
        assertEquals("请输入日记文字", latestDialogMessage())
        confirmLatestDialog()
        val picked = Uri.parse("content://media/external/images/2")
        // A 640 by 480 JPEG registered as the content behind the picked URI, so reading it yields
        // real image bytes.
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(diary.contentResolver).registerInputStream(picked, photo.toByteArray().inputStream())
        diary.findViewById<View>(R.id.img_diary_1).performClick()
        chooseInLatestDialog(1)
        shadowOf(diary).receiveResult(shadowOf(diary).nextStartedActivityForResult.intent, Activity.RESULT_OK, android.content.Intent().setData(picked))
        diary.findViewById<EditText>(R.id.edit_diary).setText("今天精神不错")
        diary.tap("完成")
        // Finishing while the upload is pending shows a wait message instead of saving.
        assertEquals("图片上传中，请稍候", latestDialogMessage())
        confirmLatestDialog()
        waitFor { store.files.size == 1 }
        settle()
        val deleted = Uri.parse("content://media/external/images/4")
        shadowOf(diary.contentResolver).registerInputStream(deleted, photo.toByteArray().inputStream())
        diary.findViewById<View>(R.id.img_diary_2).performClick()
        chooseInLatestDialog(1)
        shadowOf(diary).receiveResult(shadowOf(diary).nextStartedActivityForResult.intent, Activity.RESULT_OK, android.content.Intent().setData(deleted))
        // The second photo is deleted after its upload; both uploads stay in store.files, but the
        // diary must keep only the first picture.
        diary.findViewById<View>(R.id.btn_del_diary_photo_2).performClick()
        waitFor { store.files.size == 2 }
        settle()
        diary.tap("完成")
        waitFor { diary.isFinishing }
        val saved = user.health.values.single().diary!!
        assertEquals("今天精神不错", saved["content"])
        assertEquals(listOf(store.files.keys.first()), saved["pictures"])
    }
}
