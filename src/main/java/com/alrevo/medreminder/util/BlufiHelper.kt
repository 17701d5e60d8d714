package com.alrevo.medreminder.util

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import java.util.UUID

/**
 * Sets up the box's Wi-Fi over Bluetooth LE with Espressif's BluFi protocol: scans for the box,
 * connects, sends the station SSID, the password and the connect command as BluFi frames, and calls
 * onSuccess on the main thread once the box reports that it joined the network.
 */
@SuppressLint("MissingPermission")
class BlufiHelper(
    private val application: Application,
    private val scanner: BluetoothLeScanner?,
    private val ssid: String,
    private val password: String,
    private val onSuccess: () -> Unit
) {
    companion object {
        const val BOX_NAME = "CH_MED_BOX"
        val BLUFI_SERVICE: UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb")
        val BLUFI_WRITE: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
        val BLUFI_NOTIFY: UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
        val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // A frame's type byte: the subtype in the upper six bits, control (0) or data (1) below.
        const val CTRL_CONNECT_WIFI = 0x03 shl 2
        const val DATA_STA_SSID = (0x02 shl 2) or 1
        const val DATA_STA_PASSWORD = (0x03 shl 2) or 1
        const val DATA_WIFI_STATE = (0x0F shl 2) or 1
    }

    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var sequence = 0
    private val frames = ArrayDeque<ByteArray>()

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (gatt != null || result.device.name != BOX_NAME) return
            scanner?.stopScan(this)
            gatt = result.device.connectGatt(application, false, gattCallback)
        }
    }

    fun scanAndConfigWifi() {
        scanner?.startScan(scanCallback)
    }

    fun close() {
        scanner?.stopScan(scanCallback)
        gatt?.close()
        gatt = null
        frames.clear()
    }

    /** Type, frame control (no encryption, no checksum), sequence, length, data. */
    private fun frame(type: Int, data: ByteArray) = byteArrayOf(type.toByte(), 0, (sequence++).toByte(), data.size.toByte()) + data

    private fun writeNext(gatt: BluetoothGatt) {
        val frame = frames.removeFirstOrNull() ?: return
        val characteristic = gatt.getService(BLUFI_SERVICE)?.getCharacteristic(BLUFI_WRITE) ?: return
        characteristic.value = frame
        gatt.writeCharacteristic(characteristic)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
                val notify = gatt.getService(BLUFI_SERVICE)?.getCharacteristic(BLUFI_NOTIFY) ?: return@post
                gatt.setCharacteristicNotification(notify, true)
                val descriptor = notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return@post
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(descriptor)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                frames += frame(DATA_STA_SSID, ssid.toByteArray())
                frames += frame(DATA_STA_PASSWORD, password.toByteArray())
                frames += frame(CTRL_CONNECT_WIFI, ByteArray(0))
                writeNext(gatt)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post { writeNext(gatt) }
        }

        /** The box's Wi-Fi state report: op mode, then the station's state, 0 being connected. */
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val value = characteristic.value ?: return
            if (value.size > 5 && value[0].toInt() == DATA_WIFI_STATE && value[5].toInt() == 0) {
                handler.post {
                    close()
                    onSuccess()
                }
            }
        }
    }
}
