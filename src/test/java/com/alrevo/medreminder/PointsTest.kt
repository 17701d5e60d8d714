/*
 * Checks the points page, the daily cap on task points, the colours of the points history and the
 * exchange of points for SMS reminders, all against the test server's user. Each test first seeds
 * the user's point entries. It then opens a screen from the app's start or from a plain host
 * activity. Finally it reads the server's entries or the visible texts once the answers have come
 * back.
 */
package com.alrevo.medreminder

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.alrevo.medreminder.model.BonusPointRepo
import com.alrevo.stubserver.PointEntry
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class PointsTest {
    private val store get() = TestServer.server.store

    @Test
    fun pointsPageShowsTheBalanceAndTasksAndItsButtonsLeadToThem() {
        val user = TestServer.loggedInUser()
        user.points += PointEntry(101, 20, "上传头像")
        val main = launchApp() as MainActivity
        // The test seeded one entry and start-up adds a second, so the page's balance of 25 is 20
        // + 5.
        waitFor { user.points.size == 2 }
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_user
        main.waitForText("积分签到")
        main.tap("积分签到")
        val points = openStarted()
        points.waitForText("25")
        assertTrue("5分/共5分，已得5分" in points.texts())
        // The daily_1 row has earned its full 5 of 5 and its button is hidden; the once_1 button
        // is hidden as well.
        assertFalse(points.findViewById<View>(R.id.btn_daily_1_do).isShown)
        assertTrue("5分/共15分，已得0分" in points.texts())
        assertFalse(points.findViewById<View>(R.id.btn_once_1_do).isShown)
        points.findViewById<View>(R.id.btn_once_4_do).performClick()
        assertEquals("UserProfileActivity", nextStartedScreen())
        points.findViewById<View>(R.id.btn_daily_6_do).performClick()
        assertEquals("FeedbackActivity", nextStartedScreen())
        // This button finishes the points page instead of opening a screen, and coming back to the
        // main screen must leave the article tab selected.
        points.findViewById<View>(R.id.btn_daily_4_do).performClick()
        assertTrue(points.isFinishing)
        main.comeBack()
        assertEquals(R.id.navigation_article, main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun aTasksTotalCapsItsPointsForTheDay() {
        val user = TestServer.loggedInUser()
        // Yesterday's 15 points for task 2 must not count towards today's cap.
        user.points += PointEntry(2, 15, "按时服药", LocalDateTime.now().minusDays(1))
        val activity = plainActivity()
        repeat(4) { BonusPointRepo.postAddPoint(activity, 2) }
        waitFor { user.points.size == 4 }
        settle()
        // Four requests for task 2 yield only three entries of 5, which is 15 for today; the
        // fourth request is dropped. Settling before the check gives a late extra entry time to
        // show up, so the exact list would catch it.
        assertEquals(listOf(15, 5, 5, 5), user.points.map { it.point })
        // The tasks cycle 104, 105, 106, 107, 108, 104. The second 104 adds nothing, so five new
        // entries bring the count to nine and total 50.
        repeat(6) { BonusPointRepo.postAddPoint(activity, 104 + it % 5) }
        waitFor { user.points.size == 9 }
        settle()
        assertEquals(50, user.points.filter { it.task in 104..108 }.sumOf { it.point })
    }

    @Test
    fun historyShowsEarnedInBlueAndSpentInRed() {
        val user = TestServer.loggedInUser()
        user.points += PointEntry(101, 20, "上传头像")
        user.points += PointEntry(null, -600, "兑换10条短信")
        BonusPointDetailActivity.start(plainActivity())
        val history = openStarted()
        history.waitForText("+20")
        // The description is found first and the amount second, so rows[1] is the -600 view.
        val rows = history.window.decorView.findViewsWithText("兑换10条短信") + history.window.decorView.findViewsWithText("-600")
        assertEquals(2, rows.size)
        assertEquals(Color.parseColor("#FA4B4B"), (rows[1] as TextView).currentTextColor)
        assertEquals(Color.parseColor("#1A7BFF"), (history.window.decorView.findViewsWithText("+20").single() as TextView).currentTextColor)
    }

    @Test
    fun exchangePointsForSmsThenSeeTheExchangeHistory() {
        val user = TestServer.loggedInUser()
        user.points += PointEntry(103, 700, "添加服药提醒")
        BonusPointActivity.start(plainActivity())
        val points = openStarted()
        points.waitForText("700")
        points.tap("积分兑换")
        val exchange = openStarted()
        exchange.tap("50条短信提醒 · 2000积分")
        val tooDear = openStarted()
        tooDear.findViewById<View>(R.id.btn_exchange).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_dialog_confirm_do).performClick()
        assertEquals("积分不足", latestDialogMessage())
        // The 2000-point item is refused against the 700 points held, so no SMS is credited.
        assertEquals(0, user.sms)
        exchange.tap("10条短信提醒 · 600积分")
        val sms = openStarted()
        sms.findViewById<View>(R.id.btn_exchange).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_dialog_confirm_do).performClick()
        val success = openStarted()
        assertEquals(10, user.sms)
        // 700 earned minus 600 spent leaves 100.
        assertEquals(100, user.points.sumOf { it.point })
        success.tap("查看兑换记录")
        val spent = openStarted()
        spent.waitForText("兑换10条短信")
        // The exchange history lists spending only.
        assertFalse("添加服药提醒" in spent.texts())
    }
}

/**
 * Collects every descendant whose text contains the given string; FIND_VIEWS_WITH_TEXT matches by
 * containment and ignores case.
 */
private fun View.findViewsWithText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
