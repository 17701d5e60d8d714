/*
 * Manages the user's pill box binding: shows the bound box id, binds by QR scan or Bluetooth,
 * unbinds, and opens Bluetooth setup for one box model. The box id is stored in Persistence and
 * refreshed from the server through Repo on each resume. The model comes only from that server
 * reply. A BleService stays bound for the activity's lifetime so that unbinding can close its
 * connection.
 */
package com.alrevo.medreminder

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.view.View
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.util.alertMessageDialog
import com.alrevo.medreminder.util.checkPermission
import com.alrevo.medreminder.util.requestPermission
import kotlinx.android.synthetic.main.activity_device.*

/**
 * 管理药盒的页面
 */
class DeviceActivity : BaseActivity() {

    private lateinit var bleService: BleService
    private var instance = this
    // Cached copy of the stored box id, reloaded by refreshViews; blank means no box is bound.
    private var boxId = ""
    private var boxModel = ""   // 这个页面要根据已绑定的药盒型号来决定要不要让蓝牙连接按钮显示出来

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(componentName: ComponentName) {
        }

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // bleService is set only here, so it is usable only after the bind made in onCreate
            // has connected.
            bleService = (service as BleService.LocalBinder).getService()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device)
        setSupportActionBar(device_toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViews()
        bindService(Intent(this, BleService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        // Draws from the stored box id at once, then again once the server reply has updated it.
        refreshViews()
        Repo.fetchBindBox(this) {
            // A reply with no box id stores an empty string, which refreshViews treats as unbound.
            Persistence.updateBoxId(instance, it.boxId ?: "")
            if (it.boxId != null && it.model!=null) boxModel = it.model
            refreshViews()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindService(serviceConnection)
    }

    private fun initViews() {
        btn_bluetooth_connect.setOnClickListener {
            BoxSettingBleActivity.start(this)
        }

        btn_operate_box.setOnClickListener {
            // The same button unbinds when a box is bound; otherwise it starts scanning, asking
            // for camera permission first if needed.
            if (boxId.isNotBlank()) {
                unbindBox()
            } else {
                if (checkPermission(this, Manifest.permission.CAMERA)) {
                    ScanActivity.start(this)
                } else {
                    requestPermission(this, Manifest.permission.CAMERA)
                }
            }
        }

        btn_bind_box_bluetooth.setOnClickListener {
            BindBluetoothStep1Activity.start(this, this)
        }
    }

    private fun refreshViews() {
        boxId = Persistence.getUserAndBox(this).second
        if (boxId.isNotBlank()) {
            txt_mybox.text = "已绑定药盒：$boxId"
            btn_operate_box.text = "解除绑定"
            btn_bind_box_bluetooth.visibility = View.GONE
            // Only model "box002" gets the Bluetooth connect button; INVISIBLE keeps its space in
            // the layout, unlike the GONE used when no box is bound.
            if (boxModel == "box002") {
                btn_bluetooth_connect.visibility = View.VISIBLE
            } else {
                btn_bluetooth_connect.visibility = View.INVISIBLE
            }
        } else {
            txt_mybox.text = "您还没有绑定药盒"
            btn_operate_box.text = "扫描二维码绑定药盒"
            btn_bind_box_bluetooth.visibility = View.VISIBLE
            btn_bluetooth_connect.visibility = View.GONE
        }
    }


    fun bindBoxByScan(boxSecret: String) {
        Repo.postBindBox(this, boxSecret = boxSecret,
                successCallback = {
                    alertMessageDialog(instance, "药盒绑定成功")
                })
    }

    // The MAC is saved only after the server accepts the binding, and only when one was given.
    fun bindBoxByBluetooth(boxId: String, mac: String?) {
        Repo.postBindBox(this, boxId = boxId,
                successCallback = {
                    alertMessageDialog(instance, "药盒绑定成功")
                    if (mac != null) Persistence.updateBluetoothMac(this, mac)
                })
    }

    // After a successful unbind, the stored id and MAC are cleared, the BLE connection is closed,
    // and onResume is called directly to redraw and re-fetch.
    private fun unbindBox() {
        Repo.postUnbindBox(this,
                successCallback = {
                    alertMessageDialog(instance, "药盒解绑成功")
                    Persistence.updateBoxId(instance, "")
                    Persistence.updateBluetoothMac(instance, "")
                    bleService.close()
                    instance.onResume()
                }
        )
    }

    // Takes a View so it matches the signature of a layout onClick handler.
    fun startSmartConfigActivity(view: View){
        SmartConfigActivity.start(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Any request code is accepted; only the first result is checked, and a grant goes
        // straight to scanning.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ScanActivity.start(this)
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, DeviceActivity::class.java)
            context.startActivity(intent)
        }
    }
}
