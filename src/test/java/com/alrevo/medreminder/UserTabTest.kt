/*
 * Robolectric tests that drive the app's screens against TestServer. Every test first sets up a
 * logged-in user, then either opens a bottom-navigation tab or starts a screen directly. Most
 * steps tap entries by their visible text, then check which screen starts next. Effects on the
 * server side are read back from the user object or from store rather than from the UI: profile
 * fields, points, read notices, feedback and the bound doctor. Some steps run inside
 * synchronized(TestServer.server), holding that object's monitor, so any code locking the same
 * object waits until the block ends.
 */
package com.alrevo.medreminder

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.alrevo.medreminder.model.Persistence
import com.alrevo.stubserver.Notice
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime

/**
 * Every test here runs with Robolectric's h1200dp qualifier, a screen 1200dp high.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class UserTabTest {
    /**
     * A getter, so each use reads TestServer.server.store afresh rather than keeping the store
     * seen when the test instance was made.
     */
    private val store get() = TestServer.server.store
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Launches the app, selects the given bottom-navigation item and returns the MainActivity;
     * every caller sets up the server user first.
     */
    private fun tab(item: Int): MainActivity {
        val main = launchApp() as MainActivity
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = item
        waitFor { true }
        return main
    }

    @Test
    fun articlesTabListsEachTopicAndOpensAnArticle() {
        TestServer.loggedInUser()
        val main = tab(R.id.navigation_article)
        main.waitForText("冠心病二级预防的五类药")
        // Both page switches happen while this thread holds the server's monitor, so any code
        // locking that object cannot run until the block ends; page 3 is revisited after settle()
        // and must still show its article.
        synchronized(TestServer.server) {
            main.findViewById<ViewPager>(R.id.viewpager).currentItem = 3
            main.findViewById<ViewPager>(R.id.viewpager).setCurrentItem(6, false)
        }
        settle()
        main.findViewById<ViewPager>(R.id.viewpager).currentItem = 3
        main.waitForText("糖尿病患者的饮食与用药")
        assertEquals(8, main.findViewById<TabLayout>(R.id.tab).tabCount)
        main.tap("糖尿病患者的饮食与用药")
        val page = openStarted()
        assertTrue(page is WebviewActivity)
        // The started page's url extra must be a key of store.files, and the bytes stored under
        // it, read as text, must contain 降糖药.
        assertTrue(String(store.files.getValue(page.intent.getStringExtra("url")!!)).contains("降糖药"))
    }

    @Test
    fun userTabEntriesOpenTheirScreens() {
        TestServer.loggedInUser()
        val main = tab(R.id.navigation_user)
        waitFor { "完善资料" in main.texts() }
        assertTrue("小明" in main.texts())
        // With the default nickname the ECG entry stays hidden; the next test makes it appear with
        // the nickname 42.
        assertFalse("心电测量" in main.texts())
        // Each entry is tapped in turn on the same MainActivity, and the next started screen must
        // have the paired class name; settings is checked after the loop.
        for ((entry, screen) in listOf("完善资料" to "UserProfileActivity", "我的设备" to "DeviceActivity", "积分签到" to "BonusPointActivity",
                "我要反馈" to "FeedbackActivity", "我的订单" to "UserOrderActivity", "优惠券" to "UserCouponActivity")) {
            main.tap(entry)
            assertEquals(screen, nextStartedScreen())
        }
        main.tap("设置")
        assertEquals("SettingActivity", nextStartedScreen())
    }

    @Test
    fun theEcgEntryIsOnlyForATwoDigitNickname() {
        // The nickname 42 is set both on the server's user and, through Persistence.saveUserInfo,
        // in local storage before the app launches.
        val user = TestServer.loggedInUser().apply { nickname = "42" }
        Persistence.saveUserInfo(app, user.userid, "42", "", "")
        val main = tab(R.id.navigation_user)
        waitFor { "心电测量" in main.texts() }
        main.tap("心电测量")
        assertEquals("ECGActivity", nextStartedScreen())
    }

    @Test
    fun changeTheAvatarFromTheUserTab() {
        val user = TestServer.loggedInUser()
        // The camera permission is granted up front; the ImagePicker stub in this program sends
        // its chooser only once that permission is held, and otherwise asks for it.
        grantCamera()
        val main = tab(R.id.navigation_user)
        main.waitForText("小明")
        main.findViewById<View>(R.id.card_portrait).performClick()
        // The portrait card first shows a dialog; once it is confirmed, the test expects an
        // activity to have been started for result.
        confirmLatestDialog()
        val picked = Uri.parse("content://media/external/images/3")
        // A 600 by 800 JPEG at quality 90 is registered as the content behind the picked Uri,
        // which is then returned with RESULT_OK to the activity started for result.
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(main.contentResolver).registerInputStream(picked, photo.toByteArray().inputStream())
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitFor { user.portrait != null }
        assertTrue(main.getFileStreamPath("portrait").exists())
        val saved = android.graphics.BitmapFactory.decodeByteArray(store.files.getValue(user.portrait!!), 0, store.files.getValue(user.portrait!!).size)
        // The uploaded portrait must be 400 by 400: through the ImagePicker stub with a 1:1
        // aspect, the 600 by 800 photo is cut to its centre 600 by 600 (top offset (800 − 600) / 2
        // = 100) and then scaled to the requested size.
        assertEquals(400 to 400, saved.width to saved.height)
        // Changing the avatar must also leave a points entry with task 101 on the server user.
        waitFor { user.points.any { it.task == 101 } }
    }

    @Test
    fun completeTheProfileOneFieldAtATime() {
        val user = TestServer.loggedInUser()
        UserProfileActivity.start(plainActivity())
        // The profile screen is opened and its gender panel clicked while this thread holds the
        // server's monitor; no picker dialog may appear from that click.
        val profile = synchronized(TestServer.server) {
            openStarted().also { it.findViewById<View>(R.id.panel_gender).performClick() }
        }
        assertNull(ShadowDialog.getLatestDialog())
        // The phone number on screen marks the loaded profile; the edits start only after it.
        waitFor { "13800000000" in profile.texts() }
        // Opens a panel's dialog, sets its NumberPicker to the given value and presses done.
        fun pick(panel: Int, value: Int) {
            profile.findViewById<View>(panel).performClick()
            ShadowDialog.getLatestDialog().findViewById<NumberPicker>(R.id.dialog_picker).value = value
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_dialog_done).performClick()
        }
        // Picker value 1 must show 女 on screen and reach the server as gender 2.
        pick(R.id.panel_gender, 1)
        waitFor { "女" in profile.texts() }
        // Numbers are compared as Int, so a value the server parsed as 2.0 or as a Long still
        // equals 2; other values pass through unchanged.
        assertEquals(mapOf("gender" to 2), user.profile.mapValues { (it.value as? Number)?.toInt() ?: it.value })
        pick(R.id.panel_is_patient, 1)
        waitFor { "我是患者" in profile.texts() }
        profile.findViewById<View>(R.id.panel_name).performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edit_dialog_input).setText("张三")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_dialog_input_done).performClick()
        waitFor { "张三" in profile.texts() }
        // Exactly these three keys: each edit adds its own field, and no other field reaches the
        // server profile.
        assertEquals(setOf("gender", "isPatient", "name"), user.profile.keys)
        // The gender chosen first must still be shown after the later edits.
        assertTrue("女" in profile.texts())
    }

    @Test
    fun settingsAboutShowsTheVersionAndOpensTheAgreement() {
        TestServer.loggedInUser()
        SettingActivity.start(plainActivity())
        openStarted().tap("关于")
        val about = openStarted()
        assertTrue("V 1.0" in about.texts())
        about.tap("用户协议")
        // The agreement must leave the app as an ACTION_VIEW intent for the agreement address,
        // read from the application's started activities.
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://cdn.vendor.example/doc/agreement", browser.dataString)
    }

    @Test
    fun sendFeedbackButNotAnEmptyOne() {
        val user = TestServer.loggedInUser()
        FeedbackActivity.start(plainActivity(), user.userid)
        val feedback = openStarted()
        // Submitting with no text shows 反馈内容为空; the single() check below proves this attempt
        // stored nothing.
        feedback.tap("提交")
        assertEquals("反馈内容为空", latestDialogMessage())
        confirmLatestDialog()
        feedback.type(R.id.edit_contact, "13800000000")
        feedback.type(R.id.edit_feedback, "提醒的声音太小")
        feedback.tap("提交")
        waitFor { latestDialogMessage() == "谢谢您的反馈意见" }
        // single() fails unless exactly one feedback entry exists, and that entry must hold the
        // user id, contact and text.
        assertEquals(mapOf("userid" to user.userid, "contact" to "13800000000", "text" to "提醒的声音太小"), store.feedback.single())
    }

    @Test
    fun recommendToFriendsAndHealthQa() {
        val user = TestServer.loggedInUser()
        val main = tab(R.id.navigation_user)
        waitFor { "推荐有礼" in main.texts() }
        main.tap("推荐有礼")
        // The tap must start RecommendActivity, which in turn starts a chooser whose wrapped
        // intent carries the share text.
        val share = shadowOf(open(RecommendActivity::class.java)).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("服药精灵"))
        // Cleared so the next check sees only what the 健康问答 tap starts: no activity, while the
        // main screen keeps running.
        shadowOf(app).clearNextStartedActivities()
        main.tap("健康问答")
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(main.isFinishing)
        // The 健康问答 tap must still leave a points entry with task 5.
        waitFor { user.points.any { it.task == 5 } }
    }

    @Test
    fun notificationsAreListedAndMarkedRead() {
        val user = TestServer.loggedInUser()
        store.notices += Notice("2", "服药小贴士", "饭后服药更稳妥", "https://tips.example/2", LocalDateTime.of(2026, 3, 5, 9, 30))
        store.notices += Notice("3", "旧通知", "已读过", null, LocalDateTime.of(2026, 1, 1, 8, 0))
        user.readNotices += "3"
        val main = tab(R.id.navigation_today)
        // Notices 2 and 3 are added and 3 is already read, so an unread count of 2 means the store
        // held one more unread notice; the final set of read ids shows it is 1.
        waitFor { Persistence.getUnreadSysMsgCount(main) == 2 }
        main.findViewById<View>(R.id.img_notification).performClick()
        val notices = openStarted()
        waitFor { "服药小贴士" in notices.texts() }
        // The notice's LocalDateTime must appear in the 年月日 form, followed by hours and minutes,
        // at the start of some text.
        assertTrue(notices.texts().any { it.startsWith("2026年03月05日 09:30") })
        // Opening the list marks every notice read on the server, and the locally kept unread
        // count drops to 0.
        waitFor { user.readNotices == setOf("1", "2", "3") }
        assertEquals(0, Persistence.getUnreadSysMsgCount(notices))
        notices.tap("服药小贴士")
        val page = openStarted()
        assertEquals("https://tips.example/2", page.intent.getStringExtra("url"))
    }

    @Test
    fun reportToADoctorByQrThenSeeTheDoctor() {
        val user = TestServer.loggedInUser()
        grantCamera()
        val main = tab(R.id.navigation_user)
        waitFor { "我的医生" in main.texts() }
        main.tap("我的医生")
        openStarted()
        // After the first tap opens a screen, scanning code 1001 must report success and bind a
        // doctor; the same entry then opens a page showing the doctor and hospital.
        scanQrCode("1001")
        assertEquals("报到成功", latestDialogMessage())
        assertEquals("王建国", user.doctor?.name)
        main.tap("我的医生")
        val doctor = openStarted()
        assertTrue(doctor.texts().containsAll(listOf("王建国", "示例市第一人民医院")))
        val clinic = open(ClinicDeviceActivity::class.java)
        // ClinicDeviceActivity must show a greeting that starts with the user's nickname, the
        // hospital and the doctor's name.
        waitFor { clinic.texts().any { it.startsWith("小明您好，我是示例市第一人民医院的王建国医生") } }
    }

    @Test
    fun aScannedLinkGoesAsTheReportLink() {
        val user = TestServer.loggedInUser()
        val main = tab(R.id.navigation_user)
        // A whole link, not a bare id, is handed to bindDoctor; the server user must then have a
        // doctor whose name matches the one expected for 1002.
        main.bindDoctor("https://clinic.example/report?doctor=1002")
        waitFor { user.doctor != null }
        assertEquals("李静", user.doctor!!.name)
    }
}
