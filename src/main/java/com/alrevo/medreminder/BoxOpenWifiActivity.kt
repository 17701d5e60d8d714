/*
 * First screen of the Wi-Fi setup path, showing the layout with a titleless toolbar that has an up
 * arrow. Its button opens SmartConfigActivity without finishing this activity, so back returns
 * here.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

class BoxOpenWifiActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BoxOpenWifiActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_box_open_wifi)
        setSupportActionBar(findViewById(R.id.box_open_wifi_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViews()
    }

    private fun initViews() {
        // Only forwards; no check is made here that Wi-Fi is actually on.
        findViewById<Button>(R.id.btn_next_move).setOnClickListener {
            SmartConfigActivity.start(this)
        }
    }
}
