/*
 * Stand-in for the ThinkGear heart-sensor driver (com.obrozo.thinkgear), which no registry serves.
 * The sensor is a device: connect looks for a paired sensor (a bonded Bluetooth device whose name
 * starts with "BMD") and posts the state changes to the handler (what 256, arg1: 1 connecting,
 * 2 connected, 3 disconnected, 4 not found). Readings (what 2 poor signal, 3 heart rate, 24
 * relaxation, 271 RR interval, 272 heart age) are posted only as a test feeds them to a started device.
 */
package com.obrozo.thinkgear

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.os.Handler

class TGDevice(private val adapter: BluetoothAdapter, private val handler: Handler) {
    var state = STATE_IDLE
        private set
    var inputAge = 0
    private var streaming = false

    @SuppressLint("MissingPermission")
    fun connect(rawEnabled: Boolean) {
        setState(STATE_CONNECTING)
        val sensor = adapter.bondedDevices.orEmpty().firstOrNull { it.name?.startsWith("BMD") == true }
        setState(if (sensor != null) STATE_CONNECTED else STATE_NOT_FOUND)
        if (sensor != null) connected = this
    }

    fun start() {
        if (state == STATE_CONNECTED) streaming = true
    }

    fun close() {
        streaming = false
        if (connected === this) connected = null
        setState(STATE_DISCONNECTED)
    }

    private fun setState(state: Int) {
        this.state = state
        handler.obtainMessage(MSG_STATE_CHANGE, state, 0).sendToTarget()
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_CONNECTING = 1
        const val STATE_CONNECTED = 2
        const val STATE_DISCONNECTED = 3
        const val STATE_NOT_FOUND = 4
        const val MSG_STATE_CHANGE = 256

        private var connected: TGDevice? = null

        /** For tests only: the connected sensor sends a reading, if its measurement has started. */
        fun feed(what: Int, value: Int) {
            connected?.takeIf { it.streaming }?.handler?.obtainMessage(what, value, 0)?.sendToTarget()
        }
    }
}
