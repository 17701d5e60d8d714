/*
 * Drives a heart-sensor screen. A button creates a TGDevice bound to the activity's handler and
 * connects it, and the handler turns each incoming message into label updates. RR intervals are
 * also collected in rrList: HRV is recomputed once 20 exist and a risk value once 60 exist. A
 * type-2 message with value 0 wipes both the labels and the collected intervals, so both derived
 * figures start counting again. The age picker feeds the device only at connect time.
 */
package com.alrevo.medreminder

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Toast
import com.obrozo.thinkgear.ObroZoHeartMeters
import com.obrozo.thinkgear.TGDevice
import kotlinx.android.synthetic.main.activity_ecg.*
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Reads a ObroZo heart sensor over Bluetooth and shows heart rate, RR interval, HRV, relaxation,
 * heart age and risk as they arrive.
 */
class ECGActivity : BaseActivity() {
    /**
     * Defaults to 40 to match the picker's initial value. It reaches the device only when a
     * connection is started, so later picker changes don't affect an open connection.
     */
    private var age = 40
    /**
     * Created with the no-argument Handler constructor while the activity is built, so it is bound
     * to the main looper and its callbacks may touch views directly.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // heart rate
                3 -> txt_heartrate.text = msg.arg1.toString()
                // poor signal
                2 -> {
                    poorSignal = msg.arg1
                    if (poorSignal == 0) {
                        // A zero value resets the labels and the interval history, so HRV again
                        // needs 20 fresh intervals and risk needs 60.
                        clearScreen()
                        rrList.clear()
                    }
                }
                // RR interval
                271 -> {
                    txt_rr.text = (msg.arg1.toString() + "ms")
                    rrList.add(msg.arg1)
                    calHrvAndShow()
                    calRiskAwarenessAndShow()
                }
                // relaxation
                24 -> txt_relaxation.text = msg.arg1.toString()
                // heart age
                272 -> txt_heart_age.text = msg.arg1.toString()
                // connection state change
                TGDevice.MSG_STATE_CHANGE -> {
                    when (msg.arg1) {
                        // connecting
                        TGDevice.STATE_CONNECTING -> {
                            txt_connect_status.text = "正在连接..."
                        }
                        // connected
                        TGDevice.STATE_CONNECTED -> {
                            txt_connect_status.text = "连接成功"
                            tgDevice.start()
                        }
                        // device not found
                        TGDevice.STATE_NOT_FOUND -> {
                            txt_connect_status.text = "找不到设备，请先配对"
                        }
                        // disconnected
                        TGDevice.STATE_DISCONNECTED -> {
                            txt_connect_status.text = "连接已断开"
                        }
                    }
                }
            }
        }
    }
    /**
     * Created on the first connect. onDestroy wraps close() in try because reading an
     * uninitialized lateinit throws if no connection was ever attempted.
     */
    private lateinit var tgDevice: TGDevice
    private var poorSignal = 0
    private val rrList = ArrayList<Int>()

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ECGActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ecg)
        setSupportActionBar(ecg_toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initPicker()
    }

    override fun onDestroy() {
        try {
            tgDevice.close()
        } catch (e: Exception) {
            println(e.message)
        }
        super.onDestroy()
    }

    fun onBtnConnectClicked(view: View) {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "请先打开蓝牙", Toast.LENGTH_LONG).show()
            return
        } else {
            // skip if already connecting or connected; otherwise a new device bound to the
            // same handler connects
            if (!::tgDevice.isInitialized || (tgDevice.state != TGDevice.STATE_CONNECTING && tgDevice.state != TGDevice.STATE_CONNECTED)) {
                tgDevice = TGDevice(bluetoothAdapter, handler)
                tgDevice.connect(false)
                tgDevice.inputAge = age
            }
        }
    }

    private fun calHrvAndShow() {
        // Below 20 intervals the previous HRV text stays as it is.
        if (rrList.size < 20) {
            return
        }

        // RMSSD: root mean square of successive RR differences
        val squaredDifferences = ArrayList<Double>()
        var i = 1
        val size = rrList.size
        while (i < size) {
            squaredDifferences.add((rrList[i] - rrList[i - 1]).toDouble().pow(2))
            i++
        }
        // For 800, 820 and 790 ms the squared differences are 400 and 900, and their mean of 650
        // gives a square root of about 25.50, shown with two decimals.
        val hrv = sqrt(squaredDifferences.average())


        txt_hrv.text = String.format("%.2f", hrv)
    }

    private fun calRiskAwarenessAndShow() {
        if (rrList.size < 60) {
            return
        }

        // The slice keeps the newest 60 intervals: with 75 stored it takes indices 15 to 74.
        val riskValue = ObroZoHeartMeters.calculateHeartRiskAware(rrList.slice(rrList.size - 60..rrList.size - 1).toTypedArray())
        txt_heart_risk.text = riskValue.toString()
    }

    private fun initPicker() {
        picker_age.maxValue = 100
        picker_age.minValue = 1
        picker_age.value = 40
        picker_age.setOnValueChangedListener { picker, oldVal, newVal -> age = newVal }
    }

    /**
     * Connection status is left untouched so it still reflects the link state.
     */
    private fun clearScreen() {
        txt_heartrate.text = ""
        txt_rr.text = ""
        txt_hrv.text = ""
        txt_heart_risk.text = ""
        txt_relaxation.text = ""
        txt_heart_age.text = ""
    }
}
