package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.SwitchCompat
import com.alrevo.medreminder.model.Persistence

/**
 * The box's Bluetooth setting: whether the app links to the box over Bluetooth. The main screen
 * connects to the stored box only while it is on.
 */
class BoxSettingBleActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BoxSettingBleActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_setting_ble)
        setSupportActionBar(findViewById(R.id.box_setting_ble_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<SwitchCompat>(R.id.switch_bluetooth).apply {
            isChecked = Persistence.getBluetoothEnable(this@BoxSettingBleActivity)
            setOnCheckedChangeListener { _, isChecked -> Persistence.updateBluetoothEnable(this@BoxSettingBleActivity, isChecked) }
        }
    }
}
