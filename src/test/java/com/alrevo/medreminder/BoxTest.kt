/*
 * Exercises the pill box features end to end under Robolectric against the stub server: binding a
 * box by QR code or over Bluetooth, linking the main screen to the box and sending its reminders,
 * turning box records into dose records, messages to the box, and Wi-Fi set-up through EspTouch
 * over UDP or Blufi over Bluetooth. Helpers add boxes and reminders to the stub store, make a
 * shadow device advertise its name, and reuse StandInBox to answer GATT connections. @Before
 * grants Bluetooth permissions and enables the adapter; tests that need it off disable it
 * themselves, and each test first logs a user in.
 */
package com.alrevo.medreminder

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.util.BlufiHelper
import com.alrevo.stubserver.Box
import com.alrevo.stubserver.Reminder
import com.alrevo.stubserver.User
import com.google.gson.JsonParser
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class BoxTest {
    /**
     * Getters are evaluated on every access, so each read sees the server, application and adapter
     * current at that moment.
     */
    private val store get() = TestServer.server.store
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val mac = "00:11:22:33:44:77"

    @Before
    fun bluetoothOn() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(adapter).setEnabled(true)
        bindableBleService()
    }

    private fun User.withBox(model: String = "box001"): Box {
        // Takes the store's box with this id and sets its model; its id is then added to the
        // user's boxes and saved through Persistence.
        val box = store.box(id = "BOX0001").also { it.model = model }
        boxes += box.boxId
        Persistence.updateBoxId(app, box.boxId)
        return box
    }

    /**
     * Reminder at hour:00 with a single medicine at dose 1, starting today; it gets a new store id
     * and is appended to the user's reminders.
     */
    private fun User.remind(hour: Int, medicine: String = "阿司匹林") = Reminder(
        store.nextId(), hour, 0, JsonParser.parseString("""[{"medicine":"$medicine","dose":1.0,"unit":"粒"}]""").asJsonArray,
        JsonParser.parseString("[0]").asJsonArray, 1, null, LocalDate.now()
    ).also { reminders += it }

    /** The box advertises itself under its name; every scan going on sees it. */
    private fun advertise(name: String) {
        val device = adapter.getRemoteDevice(mac).also { shadowOf(it).setName(name) }
        // One advertising data field: a length byte counting the name plus the type byte, type
        // 0x09 for the complete local name, then the name; "CH_MED_BOX" has 10 characters and
        // gives length 11.
        val nameField = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        // ScanRecord.parseFromBytes is not public, so it is reached by reflection; the null
        // receiver works because the method is static.
        val record = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java).invoke(null, nameField) as ScanRecord
        // The callbacks are copied first, so a callback that stops its scan while handling the
        // result does not disturb the loop.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(1, ScanResult(device, record, -50, 0)) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun characteristic(shortId: String, properties: Int, value: String? = null) =
        StandInBox(mac).characteristic(shortId, properties).apply { value?.let { this.value = it.toByteArray() } }

    /** The main screen linked to the user's box over Bluetooth, the box at this battery level. */
    private fun connectedMain(battery: Int = 90): Pair<Activity, StandInBox> {
        // The MAC is stored before launch, so it is in place when the main screen starts.
        Persistence.updateBluetoothMac(plainActivity(), mac)
        val main = launchApp()
        // Waits for the app to open a GATT client to the box, which StandInBox.gatt needs.
        waitFor { shadowOf(adapter.getRemoteDevice(mac)).bluetoothGatts.isNotEmpty() }
        val box = StandInBox(mac)
        // The weather characteristic is added to the box service beside the usual ones.
        box.accept(battery, characteristic(BleService.WEATHER_CHARACTERISTIC, PROPERTY_WRITE))
        // Returns only once an operation on the reminder characteristic has been recorded.
        waitFor { box.operations.any { it.endsWith(BleService.REMINDER_CHARACTERISTIC) } }
        return main to box
    }

    /**
     * Writes to the reminder characteristic in order, each read as a string frame.
     */
    private fun StandInBox.reminderFrames() = writes.filter { it.first == BleService.REMINDER_CHARACTERISTIC }.map { String(it.second) }

    @Test
    fun bindByQrThenUnbind() {
        val user = TestServer.loggedInUser()
        grantCamera()
        DeviceActivity.start(plainActivity())
        val device = openStarted()
        device.waitForText("您还没有绑定药盒")
        device.tap("扫描二维码绑定药盒")
        openStarted()
        // An unknown code must show the error dialog and leave the user with no box.
        scanQrCode("https://example.org/not-a-box")
        assertEquals("药盒不存在", latestDialogMessage())
        confirmLatestDialog()
        assertTrue(user.boxes.isEmpty())
        device.tap("扫描二维码绑定药盒")
        openStarted()
        // A known code binds BOX0002 and only that box.
        scanQrCode("box-secret-2")
        assertEquals("药盒绑定成功", latestDialogMessage())
        assertEquals(listOf("BOX0002"), user.boxes)
        device.comeBack()
        device.waitForText("已绑定药盒：BOX0002")
        // A MAC is stored before unbinding, so the check below shows unbinding clears it.
        Persistence.updateBluetoothMac(device, mac)
        device.tap("解除绑定")
        waitFor { latestDialogMessage() == "药盒解绑成功" }
        assertTrue(user.boxes.isEmpty())
        assertEquals("", Persistence.getBluetoothMac(device))
        device.waitForText("您还没有绑定药盒")
    }

    @Test
    fun bindOverBluetoothAfterTurningItOn() {
        val user = TestServer.loggedInUser()
        // Bluetooth off, so the second step has to ask for it to be enabled.
        shadowOf(adapter).setEnabled(false)
        DeviceActivity.start(plainActivity())
        val device = openStarted()
        device.tap("蓝牙绑定药盒")
        openStarted().tap("下一步")
        val step2 = openStarted()
        val declined = shadowOf(step2).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, declined.action)
        // The first request is declined, and the screen must not repeat it straight away.
        shadowOf(step2).receiveResult(declined, Activity.RESULT_CANCELED, null)
        assertNotEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(step2).nextStartedActivityForResult?.intent?.action)
        // Coming back to the screen asks again; this time the adapter is switched on and the
        // answer is OK.
        step2.comeBack()
        val askToTurnOn = shadowOf(step2).nextStartedActivityForResult.intent
        shadowOf(adapter).setEnabled(true)
        shadowOf(step2).receiveResult(askToTurnOn, Activity.RESULT_OK, null)
        advertise("CH_MED_BOX")
        // The box answers with a readable device info characteristic whose device_num becomes the
        // bound id.
        StandInBox(mac).accept(80, characteristic(BleService.DEVICE_INFO_CHARACTERISTIC, PROPERTY_READ, """{"type":"box002","mac":"$mac","device_num":"BOX0003"}"""))
        waitFor { user.boxes == listOf("BOX0003") }
        assertEquals("药盒绑定成功", latestDialogMessage())
        // Binding over Bluetooth also saves the advertised MAC.
        assertEquals(mac, Persistence.getBluetoothMac(device))
    }

    @Test
    fun aBoxSeenBeforeTheLinkServiceIsBoundIsTakenOnceItIs() {
        val user = TestServer.loggedInUser()
        DeviceActivity.start(plainActivity())
        val device = openStarted() as DeviceActivity
        BindBluetoothStep2Activity.start(device, device)
        // The step-two screen is built and started by hand and tracked in TestServer.screens;
        // advertising twice must still bind the box exactly once.
        Robolectric.buildActivity(BindBluetoothStep2Activity::class.java).also { TestServer.screens += it }.create().start()
        advertise("CH_MED_BOX")
        advertise("CH_MED_BOX")
        StandInBox(mac).accept(80, characteristic(BleService.DEVICE_INFO_CHARACTERISTIC, PROPERTY_READ, """{"type":"box002","mac":"$mac","device_num":"BOX0003"}"""))
        waitFor { user.boxes == listOf("BOX0003") }
    }

    @Test
    fun theBluetoothSettingLinksTheMainScreenToTheBoxInOrder() {
        val user = TestServer.loggedInUser()
        user.withBox("box002")
        user.remind(8)
        store.weather = mapOf("weather" to "晴", "weatherCode" to 0, "high" to 25, "low" to 15)
        DeviceActivity.start(plainActivity())
        val device = openStarted()
        waitFor { device.findViewById<View>(R.id.btn_bluetooth_connect).isShown }
        device.tap("蓝牙设置")
        // Switching the setting on must store Bluetooth as enabled.
        openStarted().findViewById<SwitchCompat>(R.id.switch_bluetooth).performClick()
        assertTrue(Persistence.getBluetoothEnable(device))
        // Battery 1 is used so the low-battery image has to show.
        val (main, box) = connectedMain(battery = 1)
        waitFor { box.operations.contains("write fff3") }
        // distinct collapses repeated writes such as the many reminder frames, keeping the order
        // in which each operation first appeared.
        assertEquals(listOf("read 2a19", "subscribe fff1", "write fff2", "write fff4", "write fff3"), box.operations.distinct())
        assertEquals("END", box.reminderFrames().last())
        // The joined frames must carry the user's current reminders version.
        assertTrue(box.reminderFrames().joinToString("").contains("\"version\":${user.remindersVersion}"))
        main.waitForText("当前药盒在线")
        assertTrue(main.findViewById<View>(R.id.img_battery_dying).isShown)
    }

    @Test
    fun aDoseTakenFromTheBoxBecomesARecord() {
        val user = TestServer.loggedInUser()
        user.withBox()
        val reminder = user.remind(8)
        Persistence.updateBluetoothEnable(plainActivity(), true)
        val (main, box) = connectedMain()
        // A dose at 08:10 local time today against a reminder at 08:00 must become one record for
        // that reminder with an offset of 10 minutes.
        box.notifyRecord(LocalDate.now().atTime(8, 10).atZone(ZoneId.systemDefault()).toEpochSecond())
        waitFor { user.records.isNotEmpty() }
        assertEquals(reminder.ordinal to 10, user.records.single().let { it.reminder to it.offset })
        main.waitForText("今日延后10分钟服药")
    }

    @Test
    fun aLongReminderListGoesToTheBoxInFramesWithTheNextVersion() {
        val user = TestServer.loggedInUser()
        val standInBox = user.withBox()
        // Twelve reminders at hours 6 to 17 with distinct medicine names make the payload span
        // several frames.
        repeat(12) { user.remind(6 + it, "药品$it") }
        user.remindersVersion = 7
        Persistence.updateBluetoothEnable(plainActivity(), true)
        val (_, box) = connectedMain()
        waitFor { box.reminderFrames().lastOrNull() == "END" }
        // Writes from the first full transfer are dropped, so only the transfer after the deletion
        // is inspected.
        box.writes.clear()
        // Deleting the last reminder through EventBus must shrink the server list to 11.
        EventBus.getDefault().post(DeleteReminderEvent(user.reminders.last().ordinal))
        waitFor { user.reminders.size == 11 }
        settle()
        // Moves the main looper's clock six seconds ahead, so work delayed up to that long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // standInBox here is the store's Box from withBox; its version must reach 8, one above the
        // 7 set earlier.
        waitFor { box.reminderFrames().lastOrNull() == "END" && standInBox.remindersVersion == 8 }
        val frames = box.writes.filter { it.first == BleService.REMINDER_CHARACTERISTIC }.map { it.second }
        assertTrue(frames.size > 2)
        assertTrue(frames.all { it.size <= MTU_SIZE })
        // Every frame but the END one is joined byte for byte and must parse as one JSON object
        // holding the 11 reminders.
        val sent = JsonParser.parseString(String(frames.dropLast(1).reduce { a, b -> a + b })).asJsonObject
        assertEquals(11, sent.getAsJsonArray("reminders").size())
        assertTrue(sent.get("version").asInt > 7)
    }

    @Test
    fun boxOverviewShowsTheBoxAndLeadsToItsSetUp() {
        TestServer.loggedInUser().withBox()
        val overview = open(ClinicDeviceActivity::class.java)
        assertTrue(overview.texts().any { it.startsWith("已绑定药盒：BOX") })
        overview.findViewById<View>(R.id.btn_bluetooth_connect).performClick()
        // Each button must start the named screen, compared by simple class name.
        assertEquals("BoxOpenBluetoothActivity", nextStartedScreen())
        overview.findViewById<View>(R.id.btn_wifi_connect).performClick()
        assertEquals("BoxOpenWifiActivity", nextStartedScreen())
    }

    @Test
    fun messagesToTheBoxButNoneWithoutABox() {
        val user = TestServer.loggedInUser()
        val messages = open(BoxMessageActivity::class.java)
        messages.type(R.id.message_to_send, "记得按时吃药")
        messages.tap("发送")
        settle()
        // With no box bound, sending must store no message on any box.
        assertTrue(store.boxes.all { it.messages.isEmpty() })
        val box = user.withBox()
        val withBox = open(BoxMessageActivity::class.java)
        withBox.type(R.id.message_to_send, "记得按时吃药")
        withBox.tap("发送")
        withBox.waitForText("记得按时吃药")
        assertTrue("未读" in withBox.texts())
        // Once bound, the one stored message must carry exactly the typed text.
        assertEquals("记得按时吃药", box.messages.single().content)
    }

    private fun onWifi(ssid: String?) {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A null SSID leaves the connection info empty, so no Wi-Fi is connected; otherwise SSID,
        // BSSID, frequency and network id are set.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { info ->
            if (ssid != null) shadowOf(info).apply { setSSID(ssid); setBSSID("aa:bb:cc:dd:ee:ff"); setFrequency(2437); setNetworkId(1) }
        })
    }

    /**
     * True only while a showing dialog's message view holds the Wi-Fi success text.
     */
    private fun successShown() = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<android.widget.TextView>(android.R.id.message)?.text == "药盒已连接WiFi" }

    /**
     * Opens the set-up screen, types the password and confirms; the network comes from onWifi or
     * the list.
     */
    private fun smartConfig(password: String): Activity {
        val config = open(SmartConfigActivity::class.java)
        config.type(R.id.edit_ap_password, password)
        config.findViewById<View>(R.id.btn_confirm).performClick()
        return config
    }

    @Test
    fun wifiSetUpThroughEspTouchWhenTheBoxAnswers() {
        TestServer.loggedInUser()
        shadowOf(adapter).setEnabled(false)
        onWifi("home")
        val heard = mutableListOf<String>()
        // A loopback UDP socket plays the box: it hears one packet, records its text, answers with
        // a MAC and an address line, then closes.
        val box = DatagramSocket(18266, InetAddress.getLoopbackAddress())
        thread {
            box.use {
                val packet = DatagramPacket(ByteArray(256), 256)
                it.receive(packet)
                heard += String(packet.data, 0, packet.length)
                val answer = "aa:bb:cc:dd:ee:01\n127.0.0.1".toByteArray()
                it.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            }
        }
        smartConfig("wifi-pass")
        waitFor { successShown() }
        // The packet must hold SSID, BSSID and password on separate lines.
        assertEquals(listOf("home\naa:bb:cc:dd:ee:ff\nwifi-pass"), heard)
    }

    @Test
    fun wifiSetUpThroughBlufiWhenTheBoxConfirmsOverBluetooth() {
        TestServer.loggedInUser()
        onWifi("home")
        val config = smartConfig("wifi-pass")
        // Advertising the Blufi name leads the app to open a GATT client, taken below as the
        // device's last one.
        advertise(BlufiHelper.BOX_NAME)
        val gatt = shadowOf(adapter.getRemoteDevice(mac)).bluetoothGatts.last()
        val notify = BluetoothGattCharacteristic(BlufiHelper.BLUFI_NOTIFY, PROPERTY_NOTIFY, PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(BlufiHelper.CLIENT_CHARACTERISTIC_CONFIG, PERMISSION_WRITE))
        }
        val service = BluetoothGattService(BlufiHelper.BLUFI_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(BlufiHelper.BLUFI_WRITE, PROPERTY_WRITE, PERMISSION_WRITE))
            addCharacteristic(notify)
        }
        // Service and notification are set up before the connection is reported.
        shadowOf(gatt).apply { addDiscoverableService(service); allowCharacteristicNotification(notify); notifyConnection(mac) }
        shadowOf(Looper.getMainLooper()).idle()
        // The last write must be the connect-to-Wi-Fi control frame, byte for byte.
        assertEquals(listOf(BlufiHelper.CTRL_CONNECT_WIFI.toByte(), 0, 2, 0), shadowOf(gatt).latestWrittenBytes.toList())
        notify.value = byteArrayOf(BlufiHelper.DATA_WIFI_STATE.toByte(), 0, 0, 3, 1, 0, 0)
        // The Wi-Fi state notification must lead to the success dialog while the set-up screen
        // stays open.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify)
        waitFor { successShown() }
        assertFalse(config.isFinishing)
    }

    @Test
    fun anotherNetworkFromTheListAndNoBoxAnswering() {
        TestServer.loggedInUser()
        shadowOf(adapter).setEnabled(false)
        onWifi(null)
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setScanResults(listOf(ShadowScanResult.newInstance("office", "aa:bb:cc:dd:ee:02", "", -40, 2412)))
        val config = open(SmartConfigActivity::class.java)
        val askToTurnOn = shadowOf(config).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, askToTurnOn.action)
        // Bluetooth is declined here; after picking a network from the list the screen must not
        // ask again.
        shadowOf(config).receiveResult(askToTurnOn, Activity.RESULT_CANCELED, null)
        config.findViewById<View>(R.id.txt_search_wifi).performClick()
        val list = openStarted().findViewById<android.widget.ListView>(R.id.list_wifi)
        // The single scan result supplies the network name.
        assertEquals("office", list.adapter.getItem(0))
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        config.comeBack()
        assertNotEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(config).nextStartedActivityForResult?.intent?.action)
        assertTrue("office" in config.texts())
        config.type(R.id.edit_ap_password, "wifi-pass")
        config.findViewById<View>(R.id.btn_confirm).performClick()
        // Nothing answers, so real time passes; afterwards the failure dialog must show and no
        // success dialog.
        Thread.sleep(5500)
        assertEquals("配网失败", latestDialogMessage())
        assertFalse(successShown())
    }
}
