/*
 * Drives the ECG screen through Robolectric, using a bonded Bluetooth sensor set up in the test
 * and readings pushed through TGDevice.feed. It also checks push-token registration and the
 * push-click screen against the test server. Each ECG test grants the Bluetooth permission and
 * enables the adapter before the screen opens. Each reading is followed by a main-looper idle, so
 * the views are current when they are read. Push tests set UniPush's private push type by
 * reflection before the app starts, and noPush clears that state and the registration id after
 * every test.
 */
package com.alrevo.medreminder

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.alrevo.medreminder.push.HuaweiPushService
import com.alrevo.medreminder.push.UniPush
import com.obrozo.thinkgear.TGDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class EcgAndPushTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Reads a TextView's current text as a plain String, so assertions can compare it with string
     * literals.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Plays a Huawei phone, whose push client UniPush picked at the start. */
    private fun pushType(type: String?) = UniPush::class.java.getDeclaredField("pushType").apply { isAccessible = true }.set(UniPush, type)

    @After
    fun noPush() {
        // UniPush holds these values on the object itself, so without this reset a push type or id
        // set in one test would carry into the next.
        pushType(null)
        UniPush::class.java.getDeclaredField("regId").apply { isAccessible = true }.set(UniPush, null)
    }

    private fun ecg(): Activity {
        // The permission and an enabled adapter must be in place before the screen is created,
        // because it is opened right after.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        return open(ECGActivity::class.java)
    }

    private fun pairSensor() {
        // The second tap of 连接 finds this single bonded device named BMD-101; before pairing, the
        // same tap reports that no device was found.
        val sensor = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88").also { shadowOf(it).setName("BMD-101") }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(sensor))
    }

    private fun feed(what: Int, value: Int) {
        TGDevice.feed(what, value)
        // Idling runs whatever the feed left queued on the main thread, so the fields read next
        // already show the value.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun measureTheHeartWithThePairedSensor() {
        val screen = ecg()
        screen.tap("连接")
        assertEquals("找不到设备，请先配对", screen.text(R.id.txt_connect_status))
        pairSensor()
        screen.tap("连接")
        assertEquals("连接成功", screen.text(R.id.txt_connect_status))
        var statusChanges = 0
        screen.findViewById<TextView>(R.id.txt_connect_status).addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) { statusChanges++ }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // A third tap while connected must leave the status text untouched; the watcher counts any
        // change to it.
        screen.tap("连接")
        assertEquals(0, statusChanges)
        feed(3, 72)
        feed(24, 60)
        feed(272, 35)
        feed(271, 820)
        assertEquals(listOf("72", "60", "35", "820ms"), listOf(R.id.txt_heartrate, R.id.txt_relaxation, R.id.txt_heart_age, R.id.txt_rr).map { screen.text(it) })
        // The ECG controller is the last screen opened, so tearing it down here ends the
        // connection, and the status text reports that.
        TestServer.screens.last().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("连接已断开", screen.text(R.id.txt_connect_status))
    }

    @Test
    fun hrvFromTwentyIntervalsAndRiskFromSixty() {
        pairSensor()
        val screen = ecg()
        screen.tap("连接")
        // Nineteen intervals alternating 800, 900 and so on end on 800 and are one short of
        // twenty, so no HRV shows yet. The twentieth, 900, leaves every successive pair 100 ms
        // apart, and the field then reads 100.00.
        repeat(19) { feed(271, if (it % 2 == 0) 800 else 900) }
        assertEquals("", screen.text(R.id.txt_hrv))
        feed(271, 900)
        assertEquals("100.00", screen.text(R.id.txt_hrv))
        // Thirty-nine more intervals plus one make sixty in all, counting the first twenty, which
        // is when a risk value first appears.
        repeat(39) { feed(271, if (it % 2 == 0) 800 else 900) }
        assertEquals("", screen.text(R.id.txt_heart_risk))
        feed(271, 900)
        assertEquals("1", screen.text(R.id.txt_heart_risk))
        // This reading clears the HRV field again.
        feed(2, 0)
        assertEquals("", screen.text(R.id.txt_hrv))
    }

    @Test
    fun pushRegistrationAtStartAndItsRemovalAtLogOut() {
        val user = TestServer.loggedInUser()
        pushType("huawei")
        // The token arrives before the app starts and after the push type is set, so start-up has
        // a token to send.
        Robolectric.setupService(HuaweiPushService::class.java).onNewToken("token-1")
        val main = launchApp()
        waitFor { user.pushTokens.isNotEmpty() }
        assertEquals("token-1", user.pushTokens.getValue("huawei")["pushToken"])
        SettingActivity.start(main)
        openStarted().tap("退出登录")
        // Logging out from settings removes the token from the server.
        waitFor { user.pushTokens.isEmpty() }
    }

    @Test
    fun noRegistrationWithoutAPushType() {
        val user = TestServer.loggedInUser()
        Robolectric.setupService(HuaweiPushService::class.java).onNewToken("token-1")
        launchApp()
        // There is nothing on screen to wait for, so settling gives any registration request time
        // to reach the server before the check.
        settle()
        assertTrue(user.pushTokens.isEmpty())
    }

    @Test
    fun aTappedPushOpensTheAppAndTheMeizuReceiverIsRegistered() {
        TestServer.fresh()
        // A push body of {} is enough for the click screen to hand over to the splash screen.
        open(NotifyClickActivity::class.java, Intent(app, NotifyClickActivity::class.java).putExtra("body", "{}"))
        assertEquals("SplashActivity", nextStartedScreen())
        assertEquals(MeizuReceiver::class.java.name, app.packageManager.getReceiverInfo(ComponentName(app, MeizuReceiver::class.java), 0).name)
    }
}
