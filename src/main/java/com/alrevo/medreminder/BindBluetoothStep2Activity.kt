/*
 * Second binding step: scans for BLE advertisements, connects to the first one whose advertised
 * name matches the box name, and reports the box to the DeviceActivity given to start. The service
 * is bound in onCreate and unbound in onDestroy, while EventBus registration and the scan run from
 * onStart to onStop. Scanning waits for Bluetooth to be on and for coarse location to be granted,
 * and each is retried from its result callback. Service events update the prompt and finish the
 * flow.
 */
package com.alrevo.medreminder

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.widget.TextView
import androidx.core.app.NavUtils
import com.alrevo.medreminder.util.checkPermission
import com.alrevo.medreminder.util.requestPermission
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BindBluetoothStep2Activity: BaseActivity() {
    private lateinit var bluetoothAdapter: BluetoothAdapter
    /**
     * Stays null until Bluetooth is on and a scan is attempted; stopScan uses ?. so stopping
     * earlier does nothing.
     */
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    internal lateinit var bleService: BleService

    private val instance = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_bluetooth_step2)

        setSupportActionBar(findViewById(R.id.bind_bluetooth_step2_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter

        // Binding is asynchronous; bleService stays unset until onServiceConnected runs, and the
        // scan callback takes no box before then.
        bindService(Intent(this, BleService::class.java), serviceConnection, BIND_AUTO_CREATE)
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop limits event delivery to the visible
        // period; every return to the foreground runs initBleAndScan again.
        EventBus.getDefault().register(this)
        this.initBleAndScan()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBleConnectionChange(event: BleConnectionChangeEvent) {
        findViewById<TextView>(R.id.txt_prompt).text = "绑定中..."
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBleConnectionError(event: BleConnectionErrorEvent) {
        findViewById<TextView>(R.id.txt_prompt).text = "绑定药盒出错，错误码: ${event.status}"
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBleReceiveDeviceInfo(event: BleReceiveDeviceInfoEvent) {
        // Pairs the device number reported by the box with the address the service connected to,
        // passes both to the DeviceActivity saved by start, then navigates up to the parent.
        deviceActivity.bindBoxByBluetooth(event.medboxInfo.deviceNum, bleService.deviceAddress)
        NavUtils.navigateUpFromSameTask(instance)
    }

    private fun initBleAndScan() {
        // With Bluetooth off, the system enable prompt is shown and onActivityResult retries once
        // the user has turned it on.
        if (!bluetoothAdapter.isEnabled) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(intent, 1)
        } else {
            // getBluetoothLeScanner returns null while Bluetooth is off, so the scanner is fetched
            // only in this branch and used through ?..
            bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner

            // Without coarse location no scan starts; the result of the permission request
            // re-enters this method through onRequestPermissionsResult.
            if (checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                bluetoothLeScanner?.startScan(bleScanCallback)
                findViewById<TextView>(R.id.txt_prompt).text = "正在搜索药盒..."
            } else
                requestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // requestCode is not checked; only a grant of the first requested permission retries, so a
        // denial leaves the screen without a scan.
        if (grantResults.isNotEmpty() && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            initBleAndScan()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code with RESULT_OK retries; if the user declines the enable prompt, nothing
        // else happens.
        if (resultCode == RESULT_OK) initBleAndScan()
    }

    override fun onStop() {
        super.onStop()
        stopScan()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindService(serviceConnection)
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            bleService = (service as BleService.LocalBinder).getService()

            // close() is called on the service as soon as it is bound, before the scan callback
            // can call initialize and connect.
            bleService.close()
        }

        override fun onServiceDisconnected(className: ComponentName) {
        }
    }

    private fun stopScan() {
        bluetoothLeScanner?.stopScan(bleScanCallback)
    }

    private val bleScanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // A result is taken only when its advertised name equals this exact string; results
            // without a scan record or name never match.
            val deviceName = "CH_MED_BOX"
            if (result?.scanRecord?.deviceName == deviceName && ::bleService.isInitialized) {
                println("${result.device} | ${result.rssi} | ${result.scanRecord}")

                // initialize runs before connect on each match; the one-element list holds a
                // single lambda that calls readDeviceInfoAsync.
                bleService.initialize()
                bleService.connect(result.device.address, listOf {bleService.readDeviceInfoAsync()})

                stopScan()
            }
        }
    }

    companion object {
        /**
         * Set by start, which step one calls; handleBleReceiveDeviceInfo reads it, so this screen
         * depends on being opened through start.
         */
        private lateinit var deviceActivity: DeviceActivity
        fun start(context: Context, deviceActivity: DeviceActivity) {
            this.deviceActivity = deviceActivity
            context.startActivity(Intent(context, BindBluetoothStep2Activity::class.java))
        }
    }
}
