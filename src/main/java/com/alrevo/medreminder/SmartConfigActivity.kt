/*
 * Lets the user send the phone's current 2.4 GHz Wi-Fi credentials to a device by trying two
 * provisioning routes at once: a BluFi scan-and-configure over Bluetooth LE through BlufiHelper,
 * and an EspTouch run on a background AsyncTask. onResume captures ssid and bssid only when the
 * phone's connection frequency is in the 2.4 GHz band, and refreshViews then shows either that
 * SSID or the link to the Wi-Fi list. On confirm, one progress dialog covers both routes, and
 * whichever route reports first dismisses it. BluFi success cancels the EspTouch task, and any
 * EspTouch outcome that is not a cancellation closes the BluFi helper.
 */
package com.alrevo.medreminder

import android.Manifest
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.alrevo.medreminder.util.BlufiHelper
import com.alrevo.medreminder.util.alertMessageDialog
import com.alrevo.medreminder.util.checkPermission
import com.alrevo.medreminder.util.requestPermission
import com.alrevo.smartconfig.EspWifiAdminSimple
import com.alrevo.smartconfig.task.EsptouchResult
import com.alrevo.smartconfig.task.EsptouchTask
import com.alrevo.smartconfig.task.IEsptouchListener

class SmartConfigActivity : BaseActivity() {

    /**
     * Recreated on every resume; the EspTouch background thread also reads it to get the ASCII
     * form of the SSID.
     */
    private var wifiAdmin: EspWifiAdminSimple? = null
    /**
     * An empty ssid or bssid means no usable network, and confirm refuses to start unless both are
     * non-blank.
     */
    private var ssid = ""
    private var bssid = ""
    private var progressDialog: ProgressDialog? = null
    /**
     * Kept so that onDestroy and BluFi success can cancel a run still in progress.
     */
    private var esptouchTask: EsptouchAsyncTask? = null
    private var blufiHelper: BlufiHelper? = null

    companion object {
        private const val TAG = "SmartConfigActivity"

        fun start(context: Context) {
            context.startActivity(Intent(context, SmartConfigActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smartconfig)

        setSupportActionBar(findViewById<Toolbar>(R.id.config_toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }

        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            handleBtnConfirmClicked()
        }

        findViewById<TextView>(R.id.txt_search_wifi).setOnClickListener {
            WifiListActivity.start(this)
        }
        // Asked once, so a user who declines is not asked again on each return to the screen.
        initBluetooth()
        checkAndRequestPermission()
    }

    /**
     * Runs on every resume, so the SSID check repeats each time the user returns, including from
     * the Wi-Fi list screen.
     */
    override fun onResume() {
        super.onResume()

        wifiAdmin = EspWifiAdminSimple(this)
        // When the phone is not on 2.4 GHz, ssid and bssid keep whatever they held before, such as
        // values set by handleWifiConfig, and are not cleared.
        if (isConnectedWifi24Ghz()) {
            ssid = wifiAdmin?.wifiConnectedSsid ?: ""
            bssid = wifiAdmin?.wifiConnectedBssid ?: ""
        }

        refreshViews()
    }

    private fun refreshViews() {
        if (ssid.isNotBlank()) {
            findViewById<TextView>(R.id.txt_ap_ssid).text = ssid
            findViewById<TextView>(R.id.txt_search_wifi).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.txt_ap_ssid).text = ""
            findViewById<TextView>(R.id.txt_search_wifi).visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        // A running EspTouch task reports to this screen no more.
        esptouchTask?.cancel(false)
        blufiHelper?.close()
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun handleBtnConfirmClicked() {
        val password = findViewById<EditText>(R.id.edit_ap_password).text.toString()
        if (ssid.isNotBlank() && bssid.isNotBlank()) {
            if (password.isBlank()) {
                alertMessageDialog(this, "请输入Wi-Fi密码")
                return
            }
            // This single dialog stands for both routes, so each success or failure path dismisses
            // it itself.
            progressDialog = ProgressDialog(this).apply {
                setMessage("正在配置, 请稍等...")
                setCanceledOnTouchOutside(false)
                show()
            }
            // Try to config wifi with blufi
            blufiConfigWifi(ssid, password)
            // Try to config wifi with esptouch
            executeEsptouch(ssid, bssid, password)
        } else {
            alertMessageDialog(this, "请先将手机连上Wi-Fi")
        }
    }

    /**
     * Only stores the values; the SSID label is refreshed on the next onResume, which overwrites
     * both values if the phone is then on 2.4 GHz.
     */
    fun handleWifiConfig(scanResult: ScanResult) {
        ssid = scanResult.SSID
        bssid = scanResult.BSSID
    }

    // BluFi Configure Start
    // -----------------------------------------------------------------------------------------------

    private fun blufiConfigWifi(ssid: String, password: String) {
        val bleAdapter = BluetoothAdapter.getDefaultAdapter()
        // With Bluetooth off, only EspTouch runs for this attempt.
        if (bleAdapter.isEnabled) {
            val bleScanner = bleAdapter.bluetoothLeScanner
            // The callback runs once BluFi has configured the device.
            blufiHelper = BlufiHelper(application, bleScanner, ssid, password) {
                handleBlufiConfigSuccess()
            }
            blufiHelper?.scanAndConfigWifi()
        }
    }

    private fun handleBlufiConfigSuccess() {
        // cancel(false) does not interrupt doInBackground, but a cancelled AsyncTask skips
        // onPostExecute, so the EspTouch run cannot show a second dialog.
        esptouchTask?.cancel(false)
        progressDialog?.dismiss()
        alertConfigSuccessMessage()
    }

    private fun cancelBlufiConfig() {
        blufiHelper?.close()
        // Clearing the reference means a later onDestroy does not close the same helper again.
        blufiHelper = null
    }

    // -----------------------------------------------------------------------------------------------
    // BluFi Configure End

    private fun initBluetooth() {
        // The enable request is asynchronous, so blufiConfigWifi checks the adapter again when
        // confirm is clicked.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled) {
            // Bluetooth is off, ask the user to turn it on
            val requestBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(requestBluetooth, 1)
        }
    }

    // EspTouch Configure Start
    // -----------------------------------------------------------------------------------------------

    private fun executeEsptouch(ssid: String, bssid: String, password: String) {
        esptouchTask = EsptouchAsyncTask()
        // The fourth argument is the number of devices to wait for, so "1" ends the run after the
        // first device responds.
        esptouchTask?.execute(ssid, bssid, password, "1")
    }

    private inner class EsptouchAsyncTask : AsyncTask<String, Void, List<EsptouchResult>>() {

        /**
         * Guards the creation of task and its listener setup.
         */
        private val lock = Any()
        private var task: EsptouchTask? = null

        override fun doInBackground(vararg params: String): List<EsptouchResult> {

            val taskResultCount: Int
            synchronized(lock) {
                // The SSID is re-read through wifiAdmin here, so it relies on wifiAdmin set in
                // onResume.
                val apSsid = wifiAdmin?.getWifiConnectedSsidAscii(params[0])
                val apBssid = params[1]
                val apPassword = params[2]
                taskResultCount = params[3].toInt()
                // The task runs with whichever SSID is returned by wifiAdmin, which may be null if
                // wifiAdmin was never set.
                task = EsptouchTask(apSsid, apBssid, apPassword, this@SmartConfigActivity)
                task!!.setEsptouchListener(esptouchListener)
            }
            // A blocking call that runs on the AsyncTask's worker thread until a device responds,
            // the run fails, or it is cancelled.
            return task!!.executeForResults(taskResultCount)
        }

        override fun onPostExecute(result: List<EsptouchResult>) {
            // The first entry carries the overall cancelled and success status of the run.
            val firstResult = result[0]
            // stop if the task was cancelled; a failure ends the wait with the fail message
            if (firstResult.isCancelled) return
            if (!firstResult.isSuc) {
                progressDialog?.dismiss()
                cancelBlufiConfig()
                alertConfigFailMessage()
                return
            }

            // Builds a summary of at most five devices; for example, with 7 results it writes 5
            // lines and then "there's 2 more result(s)".
            val resultInStringBuilder = StringBuilder()
            var count = 0
            for (re in result) {
                val message = "配网成功, bssid = " + re.bssid + ",InetAddress = " + re.inetAddress.hostAddress + "\n"
                resultInStringBuilder.append(message)
                if (++count >= 5) break
            }
            if (count < result.size) {
                resultInStringBuilder.append("\nthere's " + (result.size - count) + " more result(s) without showing\n")
            }

            // Mirrors handleBlufiConfigSuccess, but here it is the BluFi side that gets stopped.
            progressDialog?.dismiss()
            cancelBlufiConfig()
            alertConfigSuccessMessage()
        }
    }

    private fun isConnectedWifi24Ghz(): Boolean {
        // Turns Wi-Fi on if it is off, then tests the connection frequency in MHz: for example,
        // 2437 gives true and 5180 gives false.
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) {
             wifiManager.isWifiEnabled = true
        }
        val frequency = wifiManager.connectionInfo.frequency
        return frequency in 2400..2500
    }

    private fun checkAndRequestPermission() {
        val sdkVersion = Build.VERSION.SDK_INT
        // Below Android 8.0 the method returns at once without checking the permission.
        if (sdkVersion < Build.VERSION_CODES.O) {
            return
        }
        if (!checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            requestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The method does nothing else whether or not the permission was granted.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return
        }
    }

    private fun onEsptouchResultAddedPerform(result: EsptouchResult) {
        // Called by EspTouch for each device it reaches, and only logs that device's bssid to
        // standard output on the UI thread.
        runOnUiThread { println(result.bssid.toString() + " is connected to the wifi") }
    }

    /**
     * Initialized when the activity is constructed, so it already exists by the time any
     * background run reads it.
     */
    private val esptouchListener = IEsptouchListener { result -> onEsptouchResultAddedPerform(result) }

    // -----------------------------------------------------------------------------------------------
    // EspTouch Configure End

    private fun alertConfigSuccessMessage() {
        AlertDialog.Builder(this)
                .setMessage("药盒已连接WiFi")
                .setPositiveButton("返回主页") { dialog, _ ->
                    dialog.dismiss()
                    // Opens MainActivity without finishing this screen.
                    MainActivity.start(this)
                }
                .show()
    }

    private fun alertConfigFailMessage() {
        // The dialog only closes, and the user can then try again.
        AlertDialog.Builder(this)
                .setMessage("配网失败")
                .setPositiveButton("确定", null)
                .show()
    }
}
