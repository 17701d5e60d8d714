/*
 * Shows the linked clinic's greeting and the user's bound box, and opens the Wi-Fi or Bluetooth
 * box setup screens. The clinic section starts hidden. It is shown only after ClinicRepo delivers
 * a greeting, which is requested on each start when a clinic project id is stored.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.alrevo.medreminder.model.ClinicRepo
import com.alrevo.medreminder.model.Persistence
import kotlinx.android.synthetic.main.activity_clinic_device.*

/**
 * 关联的中心（诊所）详情
 */
class ClinicDeviceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clinic_device)
        setSupportActionBar(device_toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViews()
    }

    override fun onStart() {
        super.onStart()
        val projectId = Persistence.getClinicProjectId(this)
        // A null or blank project id skips the request, so the clinic section stays hidden.
        if (projectId != null && projectId.isNotBlank()) fetchAndShowClinicGreeting()
    }

    override fun onResume() {
        super.onResume()
        val boxId = Persistence.getUserAndBox(this).second
        // This is re-read on every resume, so a box bound on another screen shows on return; a
        // blank id leaves the text as it was.
        if (boxId.isNotBlank()) txt_mybox.text = "已绑定药盒：$boxId"
    }

    private fun initViews() {
        // 先隐藏中心内容
        section_clinic.visibility = View.INVISIBLE

        btn_wifi_connect.setOnClickListener {
            BoxOpenWifiActivity.start(this)
        }

        btn_bluetooth_connect.setOnClickListener {
            BoxOpenBluetoothActivity.start(this)
        }
    }

    private fun fetchAndShowClinicGreeting() {
        ClinicRepo.fetchGreeting(this) { greeting ->
            println(greeting.emphasis)
            section_clinic.visibility = View.VISIBLE
            txt_greeting.text = greeting.text

        }
    }


    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ClinicDeviceActivity::class.java)
            context.startActivity(intent)
        }
    }
}
