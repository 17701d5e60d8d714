/*
 * First step of the Bluetooth binding flow, showing an Up-enabled toolbar and a Next button. The
 * DeviceActivity given to start is kept in the companion and handed to step two when Next is
 * tapped.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

class BindBluetoothStep1Activity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_bluetooth_step1)

        setSupportActionBar(findViewById(R.id.bind_bluetooth_step1_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.initViews()
    }

    private fun initViews() {
        findViewById<Button>(R.id.btn_next_move).setOnClickListener {
            BindBluetoothStep2Activity.start(this, deviceActivity)
        }
    }

    companion object {
        /**
         * Set only by start; tapping Next before start has run would read an unset lateinit field
         * and throw.
         */
        private lateinit var deviceActivity: DeviceActivity
        fun start(context: Context, deviceActivity: DeviceActivity) {
            this.deviceActivity = deviceActivity
            context.startActivity(Intent(context, BindBluetoothStep1Activity::class.java))
        }
    }
}
