/*
 * First screen of the Bluetooth setup path, showing the layout with a titleless toolbar that has
 * an up arrow. Its button opens BoxSettingBleActivity without finishing this activity, so back
 * returns here.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

class BoxOpenBluetoothActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BoxOpenBluetoothActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_box_open_bluetooth)
        setSupportActionBar(findViewById(R.id.box_open_bluetooth_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViews()
    }

    private fun initViews() {
        // Only forwards; no check is made here that Bluetooth is actually on.
        findViewById<Button>(R.id.btn_next_move).setOnClickListener {
            BoxSettingBleActivity.start(this)
        }
    }
}
