/*
 * Tests BleService against a simulated pill box built on Robolectric's Bluetooth GATT shadows.
 * StandInBox swaps the GATT callback the service registered for a wrapper that records each read,
 * write and subscription before forwarding it, then publishes the box and battery services and
 * reports the connection. The test class subscribes itself to EventBus and collects the
 * connection, battery and record events the service posts. A test calls connect on the service
 * before touching StandInBox.gatt, because gatt is the GATT client that connect opened.
 */
package com.alrevo.medreminder

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Looper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** The pill box, played through Robolectric's Bluetooth shadows. */
class StandInBox(private val mac: String) {
    /**
     * Notifying characteristic with the client configuration descriptor, so the service can
     * subscribe to it; notifyRecord reuses this same instance.
     */
    val record = characteristic(BleService.RECORD_CHARACTERISTIC, PROPERTY_NOTIFY).apply {
        addDescriptor(BluetoothGattDescriptor(BleService.CLIENT_CHARACTERISTIC_CONFIG, PERMISSION_WRITE))
    }
    /**
     * Filled by the wrapper installed in accept, one entry per callback, for example "read"
     * followed by the short id.
     */
    val operations = mutableListOf<String>()
    /**
     * Short id with a copy of the bytes written, so later writes to the same characteristic keep
     * earlier entries intact.
     */
    val writes = mutableListOf<Pair<String, ByteArray>>()
    /**
     * Recomputed on each access as the last GATT client of the shadow device, so it exists only
     * after connect and follows a reconnection.
     */
    val gatt: BluetoothGatt get() = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).bluetoothGatts.last()

    /**
     * Places the short id into the Bluetooth base UUID, so "fff1" becomes
     * 0000fff1-0000-1000-8000-00805f9b34fb.
     */
    fun characteristic(shortId: String, properties: Int) =
        BluetoothGattCharacteristic(UUID.fromString("0000$shortId-0000-1000-8000-00805f9b34fb"), properties, PERMISSION_READ or PERMISSION_WRITE)

    /** Answers the service's connection with its services, the battery at the given level. */
    fun accept(battery: Int, vararg more: BluetoothGattCharacteristic) {
        // The box service carries the record, time and reminder characteristics plus any extras a
        // test passes in.
        val box = BluetoothGattService(BleService.BOX_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        (listOf(record, characteristic(BleService.TIME_CHARACTERISTIC, PROPERTY_WRITE),
            characteristic(BleService.REMINDER_CHARACTERISTIC, PROPERTY_WRITE)) + more).forEach { box.addCharacteristic(it) }
        val batteryService = BluetoothGattService(BleService.BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // The level is a single readable byte, what the service's battery read receives.
        batteryService.addCharacteristic(BluetoothGattCharacteristic(BleService.BATTERY_LEVEL, PROPERTY_READ, PERMISSION_READ).apply { value = byteArrayOf(battery.toByte()) })
        // The service's own callback is kept before it is replaced below, so the wrapper can
        // forward every event to it.
        val service = shadowOf(gatt).gattCallback
        // What the phone asks of the box, in order: "read" or "write" and the characteristic's short id.
        shadowOf(gatt).gattCallback = object : BluetoothGattCallback() {
            // Connection, discovery and MTU events pass straight through without being recorded.
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = service.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = service.onServicesDiscovered(gatt, status)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = service.onMtuChanged(gatt, mtu, status)
            @Deprecated("Deprecated in Java")
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                operations += "read " + characteristic.uuid.compactStr()
                service.onCharacteristicRead(gatt, characteristic, status)
            }
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                operations += "write " + characteristic.uuid.compactStr()
                // The value is copied so the entry keeps this write's bytes if the
                // characteristic's value changes later.
                writes += characteristic.uuid.compactStr() to characteristic.value.copyOf()
                service.onCharacteristicWrite(gatt, characteristic, status)
            }
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                // Subscribing is a descriptor write, so it is recorded under the id of the
                // characteristic that owns the descriptor.
                operations += "subscribe " + descriptor.characteristic.uuid.compactStr()
                service.onDescriptorWrite(gatt, descriptor, status)
            }
            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) = service.onCharacteristicChanged(gatt, characteristic)
        }
        shadowOf(gatt).apply {
            // Services are registered and notification allowed before notifyConnection, so both
            // are in place when the connection is reported.
            addDiscoverableService(box)
            addDiscoverableService(batteryService)
            allowCharacteristicNotification(record)
            notifyConnection(mac)
        }
        // Runs the callbacks the connection queued on the main looper, so the work that follows
        // the connection has run by the time accept returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A dose taken from the box at this time, in seconds. */
    fun notifyRecord(seconds: Long) {
        // Four bytes, least significant first: 1718000000 is 0x66669980, stored as 0x80, 0x99,
        // 0x66, 0x66.
        record.value = ByteArray(4) { (seconds shr (8 * it)).toByte() }
        // The current callback is the recording wrapper after accept; idling then lets the
        // service's event be posted.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, record)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class BleServiceTest {
    /**
     * Events are kept in delivery order; EventBus calls subscribers on the posting thread by
     * default.
     */
    private val events = mutableListOf<Any>()

    @Subscribe
    fun onBattery(event: BleReceiveBatteryEvent) { events += event }

    @Subscribe
    fun onRecord(event: BleReceiveRecordEvent) { events += event }

    @Subscribe
    fun onState(event: BleConnectionChangeEvent) { events += event }

    @Before
    fun register() {
        // Grants the connect permission and turns the shadow adapter on before each test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Unregistering in @After keeps one test's subscriber from collecting another test's
        // events.
        EventBus.getDefault().register(this)
    }

    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    @Test
    fun connectRunsTheAfterConnectStepsInOrderThenPassesRecordsOn() {
        val service = Robolectric.setupService(BleService::class.java)
        val steps = mutableListOf<String>()
        assert(service.initialize())
        // Each step lambda records its name before it issues its request, so the order of names is
        // the order in which the service ran the steps.
        service.connect("00:11:22:33:44:55", listOf(
            { steps += "battery"; service.readBatteryAsync() },
            { steps += "records"; service.subscribeRecordNotification() },
            { steps += "time"; service.sendTime() },
        ))
        // Created after connect, because its gatt is the client that connect opened.
        val box = StandInBox("00:11:22:33:44:55")
        box.accept(battery = 1)

        assertEquals(listOf("battery", "records", "time"), steps)
        assertEquals(ConnectionState.STATE_CONNECTED, service.connectionState)
        // The last write is four bytes, from sendTime, the final step.
        assertEquals(4, shadowOf(box.gatt).latestWrittenBytes.size)
        box.notifyRecord(1718000000)
        // Connecting precedes connected, then battery 1 from the read, then the record with its
        // timestamp unchanged; an extra or reordered event fails.
        assertEquals(
            listOf(
                BleConnectionChangeEvent(ConnectionState.STATE_CONNECTING), BleConnectionChangeEvent(ConnectionState.STATE_CONNECTED),
                BleReceiveBatteryEvent(1), BleReceiveRecordEvent(1718000000)
            ),
            events
        )
    }

    @Test
    fun remindersGoToTheBoxInFramesEndingWithEnd() {
        val service = Robolectric.setupService(BleService::class.java)
        service.initialize()
        // The only step sends an empty reminder list.
        service.connect("00:11:22:33:44:66", listOf({ service.sendReminder(emptyList(), 4) }))
        val box = StandInBox("00:11:22:33:44:66")
        box.accept(battery = 90)
        // Even with nothing to send, the last write must be the END frame.
        assertEquals("END", String(shadowOf(box.gatt).latestWrittenBytes))
    }
}
