package com.alrevo.medreminder

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alrevo.medreminder.model.Persistence
import com.alrevo.stubserver.StubServer
import com.alrevo.stubserver.User
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.king.zxing.CaptureHelper
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The stand-in server, started once on the port the app's setting names, and test helpers around it. */
object TestServer {
    /**
     * Started once for the whole run, on the port the app's server_url names, so the app reaches
     * it without changes.
     */
    val server: StubServer by lazy {
        val url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url))
        StubServer(url.port).start()
    }

    /** The screens a test opened; the next test starts without them. */
    val screens = mutableListOf<ActivityController<out Activity>>()

    /** Stops the screens earlier tests left open, so they hear no more events, and empties the server. */
    fun fresh() {
        // A screen a test already stopped or destroyed must not make fresh() fail, hence
        // runCatching.
        screens.forEach { screen ->
            runCatching { screen.pause().stop() }
            // A screen still registered would otherwise receive events posted in later tests.
            EventBus.getDefault().takeIf { it.isRegistered(screen.get()) }?.unregister(screen.get())
        }
        screens.clear()
        server.reset()
    }

    /** A fresh server store with one registered user, stored in the app as the logged-in user. */
    fun loggedInUser(): User {
        fresh()
        val user = server.store.register("13800000000", "secret1", "小明")
        // Storing the user in the app makes it start as logged in, with no login screen.
        Persistence.saveUserInfo(RuntimeEnvironment.getApplication(), user.userid, user.nickname, "", "")
        return user
    }
}

/** The app's BleService, which screens that bind it then find, as the system would. */
fun bindableBleService(): BleService {
    val app = RuntimeEnvironment.getApplication()
    val bleService = Robolectric.setupService(BleService::class.java)
    // bindService calls for BleService made by a screen then receive this service's binder.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BleService::class.java), bleService.onBind(Intent(app, BleService::class.java)))
    return bleService
}

fun plainActivity(): Activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

/** Runs the main looper until the condition holds: Fuel answers on the main thread. */
fun waitFor(condition: () -> Boolean) {
    // The condition fails with "timed out" after 10 seconds.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep lets work on other threads move on between runs of the main looper.
        Thread.sleep(5)
    }
}

/** Lets answers still on their way arrive, for what leaves nothing on the screen to wait for. */
fun settle() {
    val until = System.currentTimeMillis() + 500
    // The condition becomes true only after 500 ms, so the looper keeps running until then.
    waitFor { System.currentTimeMillis() > until }
}

/** The message of the dialog shown last, once one is shown. */
fun latestDialogMessage(): String {
    var message = ""
    // Progress dialogs and blank messages are skipped. A message dialog still showing from before
    // satisfies this at once unless a newer dialog has been shown.
    waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !is android.app.ProgressDialog }?.findViewById<TextView>(android.R.id.message)?.text?.toString()?.also { message = it }.isNullOrBlank().not() }
    return message
}

/** Answers the dialog shown last with its positive button. */
fun confirmLatestDialog() {
    // The latest dialog must be an AlertDialog, or the cast below throws.
    waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Picks an item of the list the dialog shown last offers. */
fun chooseInLatestDialog(position: Int) {
    waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
    // The row view is built from the adapter, so the click works even when the list has not laid
    // out its rows.
    list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Every screen opened here is recorded, so fresh() can stop it and comeBack() can find it.
 */
fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(screen, intent).also { TestServer.screens += it }.setup().get()

/** Opens the screen the app asked for last, once it asked for one. */
fun openStarted(): Activity {
    var intent: Intent? = null
    // nextStartedActivity removes the intent it returns, so each started screen is handled once.
    // Only explicit intents work here.
    waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
    @Suppress("UNCHECKED_CAST")
    return open(Class.forName(intent!!.component!!.className) as Class<Activity>, intent)
}

/** The screen the app asks for next, once it asks. */
fun nextStartedScreen(): String {
    var intent: Intent? = null
    waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
    // For classes in the app's own package the short name is ".X", so this gives "X".
    return intent!!.component!!.shortClassName.removePrefix(".")
}

/** Taps the shown, laid-out and enabled view that reads this text (or the row holding it), as a person would. */
fun Activity.tap(text: String) {
    // Climbs to the nearest clickable ancestor, so tapping the text of a row clicks the row
    // itself.
    fun clickable(view: View?): View? = if (view == null || view.isClickable) view else clickable(view.parent as? View)
    fun find(view: View): View? = when {
        !view.isShown || view.width == 0 || view.height == 0 -> null
        // An exact text match only. A disabled match yields null, so the search moves on to later
        // views in layout order.
        view is TextView && view.text.toString() == text -> clickable(view)?.takeIf { it.isEnabled }
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    // performClick returns false when no listener handled the click, and that fails the tap.
    check(checkNotNull(find(window.decorView)) { "nothing a person can tap reads $text" }.performClick())
    shadowOf(Looper.getMainLooper()).idle()
}

/** The texts the screen shows. */
fun Activity.texts() = visibleTexts(window.decorView)

/** Waits, letting frames be drawn, until the screen shows this text. */
fun Activity.waitForText(text: String) = waitFor {
    // Advancing the clock 20 ms per turn lets delayed posts and animations run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    text in texts()
}

/** Leaves the screen and comes back to it, as after another screen on top of it closes. */
fun Activity.comeBack() = TestServer.screens.single { it.get() === this }.pause().stop().restart().resume()

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)

/** Shows the camera a QR code with this text. */
fun scanQrCode(text: String) {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
    // Pixels are stored row by row: index = y × 200 + x, dark modules 0, light modules 255 as a
    // byte.
    val frame = ByteArray(200 * 200) { if (matrix[it % 200, it / 200]) 0 else 255.toByte() }
    CaptureHelper.previewFrame(frame, 200, 200)
    shadowOf(Looper.getMainLooper()).idle()
}
