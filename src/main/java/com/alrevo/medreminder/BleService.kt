/*
 * Talks to the pill box over Bluetooth LE. The top-level helpers cut outgoing JSON into frames and
 * decode the bytes the box sends back. BleService connects, discovers services, asks for a larger
 * MTU and then runs the caller's afterConnect steps. Reads and writes wait in a queue that starts
 * one GATT operation at a time and moves on only when that operation's callback arrives. Results
 * and state changes go out as EventBus events, never as return values.
 */
package com.alrevo.medreminder

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.alrevo.medreminder.model.ReminderAndRecordResponse
import com.alrevo.medreminder.model.Repo
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.greenrobot.eventbus.EventBus
import java.util.UUID

/**
 * Takes characters 4 to 7 of the UUID text, which is the 16-bit short form:
 * "0000fff1-0000-1000-8000-00805f9b34fb" gives "fff1".
 */
fun UUID.compactStr(): String {
    val str = toString()
    return str.slice(4..7)
}

/**
 * Used as the length of each outgoing frame; the MTU request adds 3 to it.
 */
const val MTU_SIZE = 183

/**
 * A 400-byte JSON with size 183 gives frames of 183, 183 and 34 bytes, then "END". An empty string
 * gives only the END frame, because the range 0..-1 is empty. segmentSize must be positive, since
 * step throws on zero.
 */
fun segmentBleDataFrame(json: String, segmentSize: Int): List<ByteArray> {
    // Splits the UTF-8 bytes into segments and appends an "END" marker frame
    val byteArray = json.toByteArray()
    val mutableList = mutableListOf<ByteArray>()
    for (i in 0..byteArray.lastIndex step segmentSize) {
        byteArray.slice(i until byteArray.size).take(segmentSize).toByteArray()
            .let { mutableList.add(it) }
    }
    mutableList.add("END".toByteArray())
    return mutableList.toList()
}

/**
 * Needs at least four bytes, or indexing throws; the one caller checks the size first. The 0xFF
 * mask stops negative bytes from sign-extending, so bytes 0x10 0x00 0x00 0x00 give 16.
 */
fun parseBleTimestamp(bytes: ByteArray): Long {
    val intArr = bytes.map {
        it.toInt() and 0xFF
    }
    // Little-endian 32-bit value
    return (intArr[3].shl(24) + intArr[2].shl(16) + intArr[1].shl(8) + intArr[0]).toLong()
}

/**
 * Reads five bytes in a fixed order and returns null if any of them is missing; any further bytes
 * are ignored. The two switches count as on only when their byte is exactly 1, so a value of 2
 * reads as off.
 */
fun parseDeviceSetting(bytes: ByteArray): MedBoxSetting? {
    val intArr = bytes.map {
        it.toInt() and 0xFF
    }
    val wifiSwitchIntVal = intArr.getOrNull(0) ?: return null
    val wifiNetTypeIntVal = intArr.getOrNull(1) ?: return null
    val soundSwitchIsOn = intArr.getOrNull(2)?.let {
        it == 1
    } ?: return null
    val treatSwitchIsOn = intArr.getOrNull(3)?.let {
        it == 1
    } ?: return null
    val treatNetTypeIntVal = intArr.getOrNull(4) ?: return null
    return MedBoxSetting(
        wifiSwitchIntVal,
        wifiNetTypeIntVal,
        soundSwitchIsOn,
        treatSwitchIsOn,
        treatNetTypeIntVal
    )
}

/**
 * Returns null when the text has no '}' or when Gson throws; the error is only printed. Snake_case
 * JSON keys map to camelCase fields of MedBoxInfo.
 */
fun parseDeviceInfo(bytes: ByteArray): MedBoxInfo? {
    var medboxInfo: MedBoxInfo? = null
    val text = String(bytes)
    println(text)
    // Cuts off anything after the last brace, such as padding bytes at the end of the read value,
    // so only the JSON object is parsed.
    val end = text.lastIndexOf('}')
    if (end == -1) return null
    val json = text.slice(0..end)
    val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()
    try {
        medboxInfo = gson.fromJson(json, MedBoxInfo::class.java)
        println("medboxInfo: ${medboxInfo}")
    } catch (e: Exception) {
        println(e.message)
    }
    return medboxInfo
}

/**
 * The bound service that talks to the pill box over Bluetooth LE. GATT operations run one at a time,
 * in the order they were asked for; callbacks are handled on the main thread, and what the box sends
 * is posted as the Ble* events.
 */
@SuppressLint("MissingPermission")
class BleService : Service() {
    companion object {
        // The box's own GATT profile: its service and characteristics, named by their 16-bit short
        // form on the Bluetooth base UUID.
        val BOX_SERVICE: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        const val RECORD_CHARACTERISTIC = "fff1"
        const val TIME_CHARACTERISTIC = "fff2"
        const val WEATHER_CHARACTERISTIC = "fff3"
        const val REMINDER_CHARACTERISTIC = "fff4"
        const val DEVICE_INFO_CHARACTERISTIC = "fff5"

        // The standard Battery Service and the notification switch of a characteristic.
        val BATTERY_SERVICE: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val BATTERY_LEVEL: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Lets a client in the same process get the service object from the binder that onBind
     * returns.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BleService = this@BleService
    }

    /**
     * Changed only through setState, so each change also posts an event.
     */
    var connectionState = ConnectionState.STATE_DISCONNECTED
        private set
    /**
     * Set by connect and left unchanged by close, so it still holds the last address after a
     * disconnect.
     */
    var deviceAddress: String? = null
        private set

    private val binder = LocalBinder()
    private val handler = Handler(Looper.getMainLooper())
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var gatt: BluetoothGatt? = null
    /**
     * Runs once after setup finishes, in list order; each connect replaces the list.
     */
    private var afterConnect: List<() -> Any?> = emptyList()
    /**
     * Each pending operation returns whether its GATT call started. busy is true while one started
     * operation is waiting for its callback.
     */
    private val operations = ArrayDeque<() -> Boolean>()
    private var busy = false

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * The connection lasts only while a client is bound.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        close()
        return super.onUnbind(intent)
    }

    /** False when the phone has no Bluetooth or it is off. */
    fun initialize(): Boolean {
        // connect returns false until this has found an adapter.
        bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        return bluetoothAdapter?.isEnabled == true
    }

    /** Connects to the box at this address and, once it is ready, runs afterConnect in order. */
    fun connect(address: String, afterConnect: List<() -> Any?>): Boolean {
        val adapter = bluetoothAdapter ?: return false
        // Drops any earlier GATT and its pending operations first, so old callbacks and queued
        // writes can't reach the new link.
        close()
        this.afterConnect = afterConnect
        deviceAddress = address
        setState(ConnectionState.STATE_CONNECTING)
        // autoConnect is false, so this is a single direct attempt. The return value only says
        // whether a GATT object was obtained; the outcome arrives later in
        // onConnectionStateChange.
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, callback)
        return gatt != null
    }

    /**
     * Empties the queue and clears busy, so a later enqueue starts at once. When already
     * disconnected it posts no event.
     */
    fun close() {
        operations.clear()
        busy = false
        gatt?.close()
        gatt = null
        if (connectionState != ConnectionState.STATE_DISCONNECTED) setState(ConnectionState.STATE_DISCONNECTED)
    }

    /**
     * Does nothing when not connected or when the battery service is missing; the result arrives
     * as a BleReceiveBatteryEvent.
     */
    fun readBatteryAsync() = read(gatt?.getService(BATTERY_SERVICE)?.getCharacteristic(BATTERY_LEVEL))

    /**
     * The result arrives as a BleReceiveDeviceInfoEvent, and only when parseDeviceInfo succeeds.
     */
    fun readDeviceInfoAsync() = read(boxCharacteristic(DEVICE_INFO_CHARACTERISTIC))

    /** The box notifies each dose taken from it as a little-endian timestamp. */
    fun subscribeRecordNotification() {
        val characteristic = boxCharacteristic(RECORD_CHARACTERISTIC) ?: return
        // Waits in the queue like any other operation, and onDescriptorWrite releases it. A
        // missing config descriptor returns false so the queue moves on, though local notification
        // is already switched on.
        enqueue {
            val gatt = gatt ?: return@enqueue false
            gatt.setCharacteristicNotification(characteristic, true)
            val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return@enqueue false
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
        }
    }

    /** The phone's time, in seconds, as a little-endian 32-bit value. */
    fun sendTime() {
        val seconds = System.currentTimeMillis() / 1000
        // Byte i holds bits 8i to 8i+7 of the seconds, so 0x12345678 is sent as 78 56 34 12.
        write(TIME_CHARACTERISTIC, ByteArray(4) { (seconds shr (8 * it)).toByte() })
    }

    fun sendWeather() {
        // The frames are queued when the weather arrives. If the box isn't connected then,
        // boxCharacteristic is null and each write is dropped.
        Repo.fetchWeather { weather ->
            val json = Gson().toJson(mapOf("weather" to weather.weather, "code" to weather.weatherCode, "high" to weather.high, "low" to weather.low))
            segmentBleDataFrame(json, MTU_SIZE).forEach { write(WEATHER_CHARACTERISTIC, it) }
        }
    }

    fun sendReminder(reminders: List<ReminderAndRecordResponse>, version: Int?) {
        val json = Gson().toJson(mapOf("version" to version, "reminders" to reminders.map { it.toBoxReminder() }))
        // Each frame is its own queued write, so the frames go out in order with END last, after
        // any writes already waiting.
        segmentBleDataFrame(json, MTU_SIZE).forEach { write(REMINDER_CHARACTERISTIC, it) }
    }

    /**
     * Null until services have been discovered on a live connection; the lookup compares short
     * forms.
     */
    private fun boxCharacteristic(shortId: String) =
        gatt?.getService(BOX_SERVICE)?.characteristics?.find { it.uuid.compactStr() == shortId }

    private fun read(characteristic: BluetoothGattCharacteristic?) {
        characteristic ?: return
        enqueue { gatt?.readCharacteristic(characteristic) == true }
    }

    private fun write(shortId: String, bytes: ByteArray) {
        val characteristic = boxCharacteristic(shortId) ?: return
        // The value is set when the operation runs, not when it is queued, because every frame
        // shares one characteristic object; setting it early would leave each queued write sending
        // the last frame.
        enqueue {
            characteristic.value = bytes
            gatt?.writeCharacteristic(characteristic) == true
        }
    }

    /** An operation returns true when it started and its callback will come. */
    private fun enqueue(operation: () -> Boolean) {
        operations.addLast(operation)
        // When busy, the operation waits until the current operation's callback calls
        // nextOperation.
        if (!busy) nextOperation()
    }

    /**
     * Starts queued operations until one reports that it started, then leaves busy true.
     * Operations that fail to start are dropped: a queue of [fails, starts] drops the first and
     * waits on the second. An empty queue leaves busy false.
     */
    private fun nextOperation() {
        busy = false
        while (operations.isNotEmpty()) {
            busy = true
            if (operations.removeFirst()()) return
            busy = false
        }
    }

    /**
     * Subscribers see every step, including CONNECTING and each DISCONNECTED that close posts.
     */
    private fun setState(state: ConnectionState) {
        connectionState = state
        EventBus.getDefault().post(BleConnectionChangeEvent(state))
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // The callback work is posted to the main looper, so state and queue changes run there
            // together with the service's other handler work.
            handler.post {
                // Ignores late callbacks from a GATT that close has already replaced.
                if (gatt != this@BleService.gatt) return@post
                // Any failed status posts its raw code and tears the link down, whatever the new
                // state is.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    EventBus.getDefault().post(BleConnectionErrorEvent(status))
                    close()
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    setState(ConnectionState.STATE_CONNECTED)
                    // afterConnect waits until discovery and the MTU exchange are both done.
                    gatt.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    close()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
                // Frames are MTU_SIZE bytes, plus the 3-byte ATT header.
                if (!gatt.requestMtu(MTU_SIZE + 3)) afterConnect.forEach { it() }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Runs whatever the status or the MTU granted, so afterConnect runs once per
            // successful setup.
            handler.post { afterConnect.forEach { it() } }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Copied before posting, because the shared characteristic's value may change before
            // the posted block runs.
            val value = characteristic.value?.copyOf() ?: ByteArray(0)
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) when {
                    // The battery byte is widened as a signed byte; values 0 to 100 stay the same.
                    characteristic.uuid == BATTERY_LEVEL && value.isNotEmpty() -> EventBus.getDefault().post(BleReceiveBatteryEvent(value[0].toInt()))
                    characteristic.uuid.compactStr() == DEVICE_INFO_CHARACTERISTIC ->
                        parseDeviceInfo(value)?.let { EventBus.getDefault().post(BleReceiveDeviceInfoEvent(it)) }
                }
                // Called on failure too, so a failed read still releases the queue.
                nextOperation()
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Called even when the write fails, so the next frame still goes out.
            handler.post { nextOperation() }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post { nextOperation() }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Notifications aren't queued operations, so they don't advance the queue. Only record
            // values with at least four bytes are posted, and all others are dropped.
            val value = characteristic.value?.copyOf() ?: return
            if (characteristic.uuid.compactStr() == RECORD_CHARACTERISTIC && value.size >= 4) {
                handler.post { EventBus.getDefault().post(BleReceiveRecordEvent(parseBleTimestamp(value))) }
            }
        }
    }
}
