/*
 * Drives the reminder and record flows of the main screen and the reminder editor against the test
 * server. It covers status labels, adding, editing and deleting reminders, the twenty-reminder
 * limit, taking a dose, deleting records, filling a medicine name from a photo or a barcode, and
 * buying SMS credits. Each test seeds the logged-in user's reminders and records in the server
 * store through remind and Record. It then launches the app or opens the editor from a plain host
 * activity. Server writes are awaited with waitFor, and camera frames go straight to
 * CaptureHelper.previewFrame.
 */
package com.alrevo.medreminder

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import com.alrevo.stubserver.Reminder
import com.alrevo.stubserver.Record
import com.alrevo.stubserver.User
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.EAN13Writer
import com.king.zxing.CaptureHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class TodayTest {
    private val store get() = TestServer.server.store
    /**
     * Builds a one-item therapy array holding the named medicine with a dose of 1.0 and the unit
     * 粒.
     */
    private fun therapy(name: String) = JsonParser.parseString("""[{"medicine":"$name","dose":1.0,"unit":"粒"}]""").asJsonArray

    /**
     * Creates a reminder at the given hour and minute 0, with the given interval in days counted
     * from the start date. It gives the reminder the store's next id and adds it to the user's
     * reminders.
     */
    private fun User.remind(name: String, hour: Int, interval: Int = 1, start: LocalDate = LocalDate.now()) =
        Reminder(store.nextId(), hour, 0, therapy(name), JsonParser.parseString("[0]").asJsonArray, interval, null, start).also { reminders += it }

    private fun texts(screen: Activity) = visibleTexts(screen.window.decorView)

    @Test
    @Config(qualifiers = "h1200dp")
    fun todayShowsEachReminderStatusAndTheOtherRecords() {
        val user = TestServer.loggedInUser()
        user.remind("阿司匹林", 8)
        // Starting from yesterday, an interval of 2 next falls tomorrow, 3 the day after and 5 in
        // four days. These give the 明日, 后天 and 4天后 labels.
        user.remind("维生素", 9, interval = 2, start = LocalDate.now().minusDays(1))
        user.remind("钙片", 10, interval = 3, start = LocalDate.now().minusDays(1))
        user.remind("鱼油", 11, interval = 5, start = LocalDate.now().minusDays(1))
        val taken = user.remind("降压药", 7)
        // This record at 7:00 for the 7 o'clock reminder counts as taken on time. The next one,
        // with no reminder and an empty therapy, is the extra dose.
        user.records += Record(store.nextId(), taken.ordinal, LocalDateTime.now().withHour(7).withMinute(0), 0, taken.therapy)
        user.records += Record(store.nextId(), null, LocalDateTime.now().withHour(12).withMinute(30), null, therapy("x").apply { remove(0) })
        val texts = texts(launchApp())
        assertTrue(texts.toString(), texts.containsAll(listOf("今日待服药", "明日服药", "后天服药", "4天后服药", "今日准点服药", "今日额外服药", "阿司匹林")))
    }

    @Test
    fun addAReminderThenItGoesToTheBox() {
        val user = TestServer.loggedInUser()
        user.boxes += "BOX0001"
        // The box id is stored locally as well as on the server, so the app knows which box to
        // sync.
        com.alrevo.medreminder.model.Persistence.saveUserInfo(RuntimeEnvironment.getApplication(), user.userid, user.nickname, "", "BOX0001")
        val main = launchApp()
        main.tap("添加提醒")
        val editor = openStarted()
        editor.tap("添加提醒")
        assertEquals("请填写药名", latestDialogMessage())
        confirmLatestDialog()
        editor.findViewById<AutoCompleteTextView>(R.id.edit_medicine).setText("阿司匹林")
        editor.tap("添加提醒")
        waitFor { user.reminders.size == 1 }
        waitFor { "阿司匹林" in texts(main) && "今日待服药" in texts(main) }
        // Six seconds of looper time let the app send the reminders to the box, after which the
        // box's reminders version must read 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor { store.box(id = "BOX0001").remindersVersion == 1 }
    }

    @Test
    fun reminderEditorRefusals() {
        TestServer.loggedInUser()
        ReminderActivity.start(plainActivity(), null, emptyArray())
        val editor = openStarted()
        editor.tap("添加提醒")
        assertEquals("请填写药名", latestDialogMessage())
        editor.findViewById<AutoCompleteTextView>(R.id.edit_medicine).setText("阿司匹林")
        // The editor checks the name first, then that a way to remind is chosen, then the phone
        // number for SMS. Each refusal is reached by fixing the one before it.
        editor.findViewById<CheckBox>(R.id.cb_push).isChecked = false
        editor.tap("添加提醒")
        assertEquals("请选择提醒方式", latestDialogMessage())
        editor.findViewById<CheckBox>(R.id.cb_sms).isChecked = true
        editor.type(R.id.edit_phone, "1234")
        editor.tap("添加提醒")
        assertEquals("请检查手机号", latestDialogMessage())
    }

    @Test
    fun twentyRemindersAreTheMost() {
        val user = TestServer.loggedInUser()
        // Twenty is the limit: the twenty-first reminder is refused, and the server still holds
        // twenty.
        repeat(20) { user.remind("药$it", 6) }
        val main = launchApp()
        main.tap("添加提醒")
        val editor = openStarted()
        editor.findViewById<AutoCompleteTextView>(R.id.edit_medicine).setText("阿司匹林")
        editor.tap("添加提醒")
        assertEquals("抱歉，最多能添加20个提醒。", latestDialogMessage())
        assertEquals(20, user.reminders.size)
    }

    @Test
    fun editThenDeleteAReminder() {
        val user = TestServer.loggedInUser()
        user.remind("阿司匹林", 8)
        val main = launchApp()
        main.tap("阿司匹林")
        val editor = openStarted()
        // An emptied name is refused on saving just as it is on adding.
        editor.findViewById<AutoCompleteTextView>(R.id.edit_medicine).setText("")
        editor.tap("保存修改")
        assertEquals("请填写药名", latestDialogMessage())
        confirmLatestDialog()
        editor.findViewById<AutoCompleteTextView>(R.id.edit_medicine).setText("布洛芬")
        editor.tap("保存修改")
        waitFor { user.reminders.single().therapy[0].asJsonObject["medicine"].asString == "布洛芬" }
        waitFor { "布洛芬" in texts(main) }
        main.tap("布洛芬")
        openStarted().tap("删除提醒")
        waitFor { user.reminders.isEmpty() }
    }

    @Test
    fun takeADoseShowsItsRecordAndTheNoticeOnce() {
        val user = TestServer.loggedInUser()
        // A reminder at the current hour puts a 服药 button on the main screen.
        user.remind("阿司匹林", LocalDateTime.now().hour)
        val main = launchApp()
        main.tap("服药")
        assertEquals(MSG_NOT_NOTIFY.toString(), latestDialogMessage())
        waitFor { user.records.size == 1 }
        // Any today-label ending in 服药 other than the pending one shows that the dose was
        // recorded.
        waitFor { texts(main).any { it.startsWith("今日") && it.endsWith("服药") && it != "今日待服药" } }
    }

    @Test
    fun deleteARecordButNotAMissedOne() {
        val user = TestServer.loggedInUser()
        val missed = user.remind("阿司匹林", 6)
        // This reminder-linked record at 6:00 is refused as missed. The other record, which has no
        // reminder, can be deleted after confirming.
        user.records += Record(store.nextId(), missed.ordinal, LocalDateTime.now().withHour(6), null, missed.therapy)
        user.records += Record(store.nextId(), null, LocalDateTime.now().withHour(12), null, therapy("x").apply { remove(0) })
        val main = launchApp()
        // Delete buttons are found by content description in view order, with the missed record
        // first.
        val deletes = main.window.decorView.findViewsWithDescription("删除")
        deletes[0].performClick()
        assertEquals("抱歉，漏服记录不可删除。", latestDialogMessage())
        deletes[1].performClick()
        confirmLatestDialog()
        waitFor { user.records.size == 1 }
    }

    @Test
    fun aKnownMedicinePhotoFillsTheName() {
        val user = TestServer.loggedInUser()
        // The content URI returns an 800×600 blank JPEG.
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ReminderActivity.start(plainActivity(), null, emptyArray())
        val editor = openStarted()
        val picked = Uri.parse("content://media/external/images/1")
        shadowOf(editor.contentResolver).registerInputStream(picked, photo.toByteArray().inputStream())
        editor.findViewById<android.view.View>(R.id.img_btn_medicine_photo).performClick()
        // Item 1 of the photo menu starts a picker for a result, and the result is answered with
        // the registered URI.
        chooseInLatestDialog(1)
        val gallery = shadowOf(editor).nextStartedActivityForResult
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The first pick uploads the picture, leaving one file in the store.
        waitFor { store.files.size == 1 }
        // The same picture again, now that a reminder names it.
        user.remind("阿司匹林", 8).therapy[0].asJsonObject.addProperty("photo", store.files.keys.single())
        // The first pick consumed the input stream, so the same bytes are registered again.
        shadowOf(editor.contentResolver).registerInputStream(picked, photo.toByteArray().inputStream())
        editor.findViewById<android.view.View>(R.id.img_btn_medicine_photo).performClick()
        chooseInLatestDialog(1)
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        // Now that a reminder's therapy names the uploaded file, picking the same picture fills in
        // that reminder's medicine name.
        waitFor { editor.findViewById<AutoCompleteTextView>(R.id.edit_medicine).text.toString() == "阿司匹林" }
    }

    @Test
    fun scanAMedicineBarcode() {
        TestServer.loggedInUser()
        grantCamera()
        ReminderActivity.start(plainActivity(), null, emptyArray())
        val editor = openStarted()
        editor.findViewById<android.view.View>(R.id.btn_scan_medicine).performClick()
        // The dialog shown before scanning is accepted to reach the scanner.
        confirmLatestDialog()
        val scanner = openStarted()
        // A valid EAN-13 that does not start with 69 is refused. One that starts with 69 but is
        // unknown reports that no instructions exist. The known one opens the instructions, closes
        // the scanner and fills in the name.
        showBarcode("1234567890128")
        assertEquals("暂时仅支持「69」开头的13位条形码", latestDialogMessage())
        confirmLatestDialog()
        showBarcode("6900000000014")
        assertEquals("未找到该药品的说明书", latestDialogMessage())
        confirmLatestDialog()
        showBarcode("6901234567892")
        assertEquals("MedicineInstructionActivity", nextStartedScreen())
        assertTrue(scanner.isFinishing)
        assertEquals("阿司匹林肠溶片", editor.findViewById<AutoCompleteTextView>(R.id.edit_medicine).text.toString())
    }

    private fun showBarcode(code: String) {
        // Encodes the code into a 300×100 greyscale frame in row-major order, with 0 for a bar and
        // 255 for a space.
        val matrix = EAN13Writer().encode(code, BarcodeFormat.EAN_13, 300, 100)
        CaptureHelper.previewFrame(ByteArray(300 * 100) { if (matrix[it % 300, it / 300]) 0 else 255.toByte() }, 300, 100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun notificationHintAndBuyingSms() {
        TestServer.loggedInUser()
        ReminderActivity.start(plainActivity(), null, emptyArray())
        // Notifications are turned off before the editor opens, so it shows the hint to enable
        // them.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        val editor = openStarted()
        editor.tap("去开启通知")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        editor.waitForText("还剩0条免费短信")
        editor.tap("购买短信")
        val pay = openStarted()
        pay.tap("10条短信")
        waitFor { store.orders.size == 1 }
        settle()
        // The SMS order stays at payState -1 until the store marks it paid.
        assertEquals(-1, store.orders.single().payState)
        store.paid(store.orders.single())
        pay.comeBack()
        // Coming back after payment leads to the success screen, and a new editor then shows the
        // ten bought messages.
        assertEquals("PaySuccessActivity", nextStartedScreen())
        ReminderActivity.start(plainActivity(), null, emptyArray())
        openStarted().waitForText("还剩10条免费短信")
    }
}

/**
 * Collects views by content description rather than by text.
 */
private fun android.view.View.findViewsWithDescription(description: String) =
    ArrayList<android.view.View>().also { findViewsWithText(it, description, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
